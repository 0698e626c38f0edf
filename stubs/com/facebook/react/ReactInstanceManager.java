// Stand-in for React Native's ReactInstanceManager: no JavaScript engine; it creates the context, starts every package's native modules and view managers in it, and tells them when the activity in front resumes, pauses or goes.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the context at once on the calling thread from every package's native modules and loads
 * no JavaScript bundle, where React Native's manager loads one on a background thread.
 */
public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithModules(modules);
        currentReactContext = context;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    public List<ViewManager> createAllViewManagers(ReactApplicationContext context) {
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        return viewManagers;
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }
}
