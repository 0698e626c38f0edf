// Stand-in for libmuses-lib's clip source under Robolectric: keeps what the theme renderer would know of a clip, which part of it a theme uses.
package rqg.fantasy.muses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(VideoFrameSource.class)
public class ShadowVideoFrameSource {

    private static final Map<VideoFrameSource, ShadowVideoFrameSource> SHADOWS = new WeakHashMap<>();

    @RealObject
    private VideoFrameSource real;

    private long useDurationMills;
    private boolean used;

    public static synchronized ShadowVideoFrameSource of(VideoFrameSource source) {
        return SHADOWS.get(source);
    }

    @Implementation
    protected static void native_classInit() {
    }

    @Implementation
    protected void native_init_vfs(String path, long durationMicros, float score, long startTimeMills, long timestampMills) {
        synchronized (ShadowVideoFrameSource.class) {
            SHADOWS.put(real, this);
        }
        used = false;
        useDurationMills = 0;
    }

    /** Called by the theme that takes this clip for durationMills of the movie. */
    public void use(long durationMills) {
        used = true;
        useDurationMills = durationMills;
    }

    @Implementation
    protected long native_getUseDurationMills() {
        return useDurationMills;
    }

    @Implementation
    protected boolean native_isVfsUsed() {
        return used;
    }

    @Implementation
    protected void native_setFilePath(String path) {
    }

    @Implementation
    protected void native_release() {
        used = false;
    }
}
