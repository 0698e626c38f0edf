// Stand-in for React Native's ReactContext: the host's context; knows the activity in front, tells listeners of its life cycle, holds the native modules, and hands out the JavaScript modules, whose calls are logged under the tag "ReactNativeJS" since no JavaScript app runs here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;
    private boolean resumed;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        nativeModules = modules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                    Log.i("ReactNativeJS", jsInterface.getSimpleName() + "." + method.getName()
                            + Arrays.toString(args));
                    return null;
                }));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** A listener added while the activity is resumed hears of that resume at once. */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
        if (resumed) {
            listener.onHostResume();
        }
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        resumed = true;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
