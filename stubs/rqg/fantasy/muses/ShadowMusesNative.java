// Stand-in for libmuses-lib's loading under Robolectric (the theme renderer is not in the project): nothing to load, and the library reports itself ready.
package rqg.fantasy.muses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MusesNative.class)
public class ShadowMusesNative {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean nativeInit() {
        return true;
    }
}
