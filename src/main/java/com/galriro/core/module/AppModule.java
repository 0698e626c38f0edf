package com.galriro.core.module;

import com.galriro.core.BaseApplication;

/**
 * Dagger module that provides objects which will live during the application lifecycle.
 */
public class AppModule {
    private final BaseApplication application;

    /**
     * A null application is accepted here, but it makes ApplicationFactory.get throw on first use.
     */
    public AppModule(BaseApplication application) {
        this.application = application;
    }

    BaseApplication getApplication() {
        return this.application;
    }
}
