// Stand-in for React Native's ReactActivityDelegate: loads the app into a root view and passes the activity's life cycle to the host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Mounts the component on create and passes resume, pause and destroy to the instance manager;
 * React Native's delegate also handles back presses, key events and activity results.
 */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactRootView reactRootView;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            reactRootView = createRootView();
            reactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(),
                    mainComponentName, null);
            activity.setContentView(reactRootView);
        }
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    }

    protected void onPause() {
        getReactNativeHost().getReactInstanceManager().onHostPause(activity);
    }

    protected void onDestroy() {
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            reactRootView = null;
        }
        getReactNativeHost().getReactInstanceManager().onHostDestroy(activity);
    }
}
