// Stand-in for React Native's MainReactPackage: of its core modules only the set-up of Fresco, with the image pipeline its config carries, is kept.
package com.facebook.react.shell;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {
    private final MainPackageConfig config;

    public MainReactPackage() {
        this(null);
    }

    public MainReactPackage(MainPackageConfig config) {
        this.config = config;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(reactContext.getApplicationContext(),
                    config == null ? null : config.getFrescoConfig());
        }
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
