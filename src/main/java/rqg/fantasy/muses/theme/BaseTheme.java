/*
 * Abstract base for video themes: each subclass supplies a native theme type and a background
 * music resource, and this class keeps the ordered frame sources and an optional logo and mirrors
 * them into native code. Callers fill the list with addVideoFrameSource and optionally setLogo,
 * then call realizeTheme, which tears down the native state, registers every source in list order,
 * creates the native theme for getThemeType, appends the logo and rebuilds the used list.
 * isVfsFullFilled and getDurationMills ask native code directly, so they describe the state left
 * by the last realizeTheme. A realized instance can hand its state over to a new one through
 * moveFrom.
 */
package rqg.fantasy.muses.theme;

import android.content.Context;
import android.support.annotation.RawRes;

import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.MusesNative;
import rqg.fantasy.muses.MusesPlayer;
import rqg.fantasy.muses.VideoFrameSource;

//一个theme对象包含VideoFrameSource的列表，加上背景音乐的Android Resource id。
public abstract class BaseTheme {
    private static final String TAG = "BaseTheme";

    //传给JNI的参数，便于JNI中处理。非JNI中别用！
    private long mNativeHandler = 0;
    /**
     * In Java only moveFrom touches this handle, copying it to the new owner and zeroing it on the
     * old one.
     */
    private long mTestEmHandler = 0;

    private native static void native_classInit();

    static {
        // MusesNative.loadPoint runs before native_classInit within class initialisation, so it
        // happens once, before any instance exists.
        MusesNative.loadPoint();
        native_classInit();
    }

    private List<VideoFrameSource> mVfsList = new ArrayList<>();
    private List<VideoFrameSource> mUsedVfsList = new ArrayList<>();
    private VideoFrameSource mLogo = null;

    /**
     * Takes over old's native handles, both lists and the logo, then zeroes and nulls them on old
     * so the two objects never hold the same state. Because old's lists and logo end up null,
     * old's finalize skips its reset loops.
     */
    protected void moveFrom(BaseTheme old) {
        mNativeHandler = old.mNativeHandler;
        mTestEmHandler = old.mTestEmHandler;
        mVfsList = old.mVfsList;
        mUsedVfsList = old.mUsedVfsList;
        mLogo = old.mLogo;
        old.mNativeHandler = 0;
        old.mTestEmHandler = 0;
        //不要delete
        old.mVfsList = null;
        old.mUsedVfsList = null;
        old.mLogo = null;
    }

    //传给native层的theme类型
    public abstract int getThemeType();

    //背景音乐的资源id
    @RawRes
    public abstract int getMusicRes();

    public void addVideoFrameSource(VideoFrameSource vfs) {
        mVfsList.add(vfs);
    }

    public List<VideoFrameSource> getVfsList() {
        return mVfsList;
    }

    //用当前的VFS列表和logo重新初始化native层
    public void realizeTheme(Context context) {
        // A non-zero handle means an earlier realize ran, so sources marked used are reset before
        // native_release discards the old native state.
        if (mNativeHandler != 0) { //不是第一次调用realize。
            for (VideoFrameSource vfs : mVfsList) {
                if (vfs.isUsed()) {
                    vfs.resetHandler();
                }
            }
        }
        if (mLogo != null) {
            if (mLogo.isUsed()) {
                mLogo.resetHandler();
            }
        }
        native_release();//会先清空原生自带的VFS。再使用getVfsList()的数据初始化C++层
        native_initTestEm();

        // Every source is registered in list order, used or not; only used ones are re-initialised
        // before registration.
        for (VideoFrameSource vfs : mVfsList) {
            if (vfs.isUsed()) {
                vfs.reinitNative();
            }
            native_addVideoFrameSource(vfs);
        }
        native_newThemeNativeInstance(getThemeType());
        // If setLogo was never called, the first realize adopts the logo from
        // MusesPlayer.getLogoVideo and keeps it for later realizes.
        if (mLogo == null) {
            mLogo = MusesPlayer.getLogoVideo(context);
        } else {
            if (mLogo.isUsed()) {
                mLogo.reinitNative();
            }
        }
        appendLogo(mLogo);

        // Rebuilt only here, so sources added after this call are missing from getUsedVfs until
        // the next realizeTheme.
        mUsedVfsList.clear();
        for (VideoFrameSource vfs : mVfsList) {
            if (vfs.isUsed()) {
                mUsedVfsList.add(vfs);
            }
        }
    }

    public VideoFrameSource getLogo() {
        return mLogo;
    }

    /**
     * A used previous logo is reset at once; the new logo reaches native code only when
     * realizeTheme next appends it.
     */
    public void setLogo(VideoFrameSource logo) {
        if (mLogo != null) {
            if (mLogo.isUsed()) {
                mLogo.resetHandler();
            }
        }
        mLogo = logo;
    }

    /**
     * Returns the live list, not a copy; it changes on each realizeTheme.
     */
    public List<VideoFrameSource> getUsedVfs() {
        return mUsedVfsList;
    }

    public boolean isVfsFullFilled() {
        return native_isVfsFullFilled();
    }

    public long getDurationMills() {
        return native_getDurationMills();
    }

    public void appendLogo(VideoFrameSource vfsLogo) {
        native_appendLogo(vfsLogo);
    }

    @Override
    protected void finalize() throws Throwable {
        // The null checks cover an object whose state was moved out by moveFrom.
        if (mVfsList != null) {
            for (VideoFrameSource vfs : mVfsList) {
                if (vfs.isUsed()) {
                    vfs.resetHandler();
                }
            }
        }
        if (mLogo != null) {
            if (mLogo.isUsed()) {
                mLogo.resetHandler();
            }
        }
        native_release();
        super.finalize();
    }

    private native void native_newThemeNativeInstance(int themeType);

    private native void native_addVideoFrameSource(
            VideoFrameSource vfs);

    private native boolean native_isVfsFullFilled();

    private native long native_getDurationMills();

    private native void native_appendLogo(VideoFrameSource vfs);

    private native void native_release();

    private native void native_initTestEm();
}
