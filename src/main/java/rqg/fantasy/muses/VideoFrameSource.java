/*
 * Keeps one clip's path, duration, score, start and timestamp in Java fields and mirrors them into
 * a native peer through native_init_vfs. The duration and start setters zero the handle when
 * isUsed is true, then re-run native init with all current field values.
 */
package rqg.fantasy.muses;

/**
 * Video source entity describes a subset of a video. Subset is take by giving
 * the video path , score and use duration.
 */
public class VideoFrameSource {
    // handle of the native peer object
    private long mNativeHandler;
    private String mPath;
    private long mDurationMills;
    private float mScore;
    private long mStartMills;
    private long mTimestampMills;

    public VideoFrameSource(long durationMills, String path, float score,
                            long startTimeMills, long timestampMills) {
        mDurationMills = durationMills;
        mPath = path;
        mScore = score;
        mTimestampMills = timestampMills;
        mStartMills = startTimeMills;

        // Duration goes in as microseconds, e.g. 3000 ms becomes 3,000,000, while start and
        // timestamp stay in milliseconds.
        native_init_vfs(mPath, mDurationMills * 1000, mScore, startTimeMills, mTimestampMills);
    }

    static {
        MusesNative.loadPoint();
        native_classInit();
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Returns the duration held in Java; getUseDurationMills asks the native peer instead.
     */
    public long getTestDurationMills() {
        return mDurationMills;
    }

    public long getNativeHandler() {
        return mNativeHandler;
    }

    public long getUseDurationMills() {
        return native_getUseDurationMills();
    }

    public boolean isUsed() {
        // A zero handle counts as used, and the native query runs only for a non-zero handle.
        return mNativeHandler == 0 || native_isVfsUsed();
    }

    public void setDurationMills(long mills) {
        if (isUsed()) {
            resetHandler();
        }

        mDurationMills = mills;
        reinitNative();
    }

    public void setStartMills(long startMills) {
        if (isUsed()) {
            resetHandler();
        }

        mStartMills = startMills;
        reinitNative();
    }

    public long getStartMills() {
        return mStartMills;
    }

    /**
     * Only the Java field is cleared; no native call is made.
     */
    public void resetHandler() {
        mNativeHandler = 0;
    }

    /**
     * Unlike the setters, this updates the existing peer in place instead of re-running native
     * init.
     */
    public void changeVideoFilePath(String videoPath) {
        mPath = videoPath;
        native_setFilePath(videoPath);
    }

    public void reinitNative() {
        native_init_vfs(mPath, mDurationMills * 1000, mScore, mStartMills, mTimestampMills);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (isUsed()) {
            resetHandler();
        }
        native_release();
    }

    private native void native_init_vfs(String path, long durationMicros, float score, long startTimeMills, long timestampMills);
    private native long native_getUseDurationMills();
    private native boolean native_isVfsUsed();
    private native void native_release();
    private native void native_setFilePath(String path);
    private static native void native_classInit();
}
