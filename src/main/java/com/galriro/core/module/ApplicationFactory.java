/*
 * Hands the application held by AppModule to the graph, where it is the only input to
 * DaoSessionFactory.
 */
package com.galriro.core.module;

import com.galriro.core.BaseApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("all")
public final class ApplicationFactory implements Factory<BaseApplication> {
  private final AppModule appModule;

  public ApplicationFactory(AppModule appModule) {
    assert appModule != null;
    this.appModule = appModule;
  }

  @Override
  public BaseApplication get() {
    // Rereads the module's final field on each call, and throws NullPointerException if AppModule
    // was built with null.
    return Preconditions.checkNotNull(
        appModule.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BaseApplication> create(AppModule appModule) {
    return new ApplicationFactory(appModule);
  }
}
