// Stand-in for libmuses-lib's theme under Robolectric (the renderer is not in the project): fills a theme's shots with its clips in order and gives the movie's length.
package rqg.fantasy.muses.theme;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.ShadowVideoFrameSource;
import rqg.fantasy.muses.VideoFrameSource;

/**
 * A built-in theme is a number of shots of one length; a clip fills the next shot when it is at
 * least that long. A custom theme uses every clip whole. The logo ends the movie.
 */
@Implements(BaseTheme.class)
public class ShadowBaseTheme {

    @RealObject
    private BaseTheme real;

    private final List<VideoFrameSource> sources = new ArrayList<>();
    private VideoFrameSource logo;
    private boolean fullFilled;
    private long durationMills;

    @Implementation
    protected static void native_classInit() {
    }

    @Implementation
    protected void native_addVideoFrameSource(VideoFrameSource vfs) {
        setHandler(vfs, VideoFrameSource.class, sources.size() + 1);
        sources.add(vfs);
    }

    @Implementation
    protected void native_newThemeNativeInstance(int themeType) {
        setHandler(real, BaseTheme.class, themeType + 1);
        long[] shots = shots(themeType);
        durationMills = 0;
        int shot = 0;
        for (VideoFrameSource vfs : sources) {
            long length = vfs.getTestDurationMills();
            if (shots == null) {
                use(vfs, length);
            } else if (shot < shots.length && length >= shots[shot]) {
                use(vfs, shots[shot++]);
            }
        }
        fullFilled = shots == null ? !sources.isEmpty() : shot == shots.length;
    }

    private void use(VideoFrameSource vfs, long length) {
        ShadowVideoFrameSource.of(vfs).use(length);
        durationMills += length;
    }

    /** The shot lengths of a built-in theme, null for a custom one. */
    private static long[] shots(int themeType) {
        if (themeType >= ThemeFactory.EFFECT_THEME_CUSTOM_NONE) {
            return null;
        }
        long length;
        int count;
        switch (themeType) {
            case ThemeFactory.EFFECT_THEME_FOREST:
                length = 4000;
                count = 4;
                break;
            case ThemeFactory.EFFECT_THEME_SERENITY:
                length = 5000;
                count = 4;
                break;
            case ThemeFactory.EFFECT_THEME_CHAPLIN:
            case ThemeFactory.EFFECT_THEME_RF:
                length = 2500;
                count = 6;
                break;
            case ThemeFactory.EFFECT_THEME_REFRESH:
            case ThemeFactory.EFFECT_THEME_MOVIE:
                length = 3000;
                count = 5;
                break;
            default:
                length = 2000;
                count = 6;
                break;
        }
        long[] shots = new long[count];
        java.util.Arrays.fill(shots, length);
        return shots;
    }

    @Implementation
    protected boolean native_isVfsFullFilled() {
        return fullFilled;
    }

    @Implementation
    protected void native_appendLogo(VideoFrameSource vfs) {
        if (logo != null) {
            durationMills -= logo.getTestDurationMills();
        }
        logo = vfs;
        ShadowVideoFrameSource.of(vfs).use(vfs.getTestDurationMills());
        durationMills += vfs.getTestDurationMills();
    }

    @Implementation
    protected long native_getDurationMills() {
        return durationMills;
    }

    @Implementation
    protected void native_release() {
        sources.clear();
        logo = null;
        fullFilled = false;
        durationMills = 0;
    }

    @Implementation
    protected void native_initTestEm() {
    }

    /** The renderer marks what it holds by a non-zero handle in the Java object. */
    private static void setHandler(Object target, Class<?> type, long handle) {
        try {
            Field field = type.getDeclaredField("mNativeHandler");
            field.setAccessible(true);
            field.setLong(target, handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
