/*
 * Supplies the call adapter factory from NetworkModule.provideCallAdapterFactory: get() delegates
 * to provideCallAdapterFactory(), which calls the module every time and turns a null result into a
 * NullPointerException with the given message.
 */
package com.galriro.core.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import retrofit2.CallAdapter;

public final class CallAdapterFactory_Factory implements Factory<CallAdapter.Factory> {
  private final NetworkModule module;

  public CallAdapterFactory_Factory(NetworkModule module) {
    // The assert runs only when Java assertions are enabled; otherwise a null module goes
    // unnoticed until the first get() throws NullPointerException.
    assert module != null;
    this.module = module;
  }

  @Override
  public CallAdapter.Factory get() {
    return provideCallAdapterFactory();
  }

  public CallAdapter.Factory provideCallAdapterFactory() {
    return Preconditions.checkNotNull(
        module.provideCallAdapterFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CallAdapter.Factory> create(NetworkModule module) {
    return new CallAdapterFactory_Factory(module);
  }
}
