/*
 * Supplies a GsonConverterFactory by taking a Gson from gsonProvider and passing it to
 * NetworkModule.provideConverterFactory; get() and provideConverterFactory() do the same work, and
 * a null result throws NullPointerException.
 */
package com.galriro.core.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ConverterFactory_Factory implements Factory<GsonConverterFactory> {
  private final NetworkModule module;
  private final Provider<Gson> gsonProvider;

  public ConverterFactory_Factory(NetworkModule module, Provider<Gson> gsonProvider) {
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GsonConverterFactory get() {
    return provideConverterFactory();
  }

  /**
   * gsonProvider is read on every call, so whether successive converter factories share one Gson
   * depends entirely on how that provider is bound.
   */
  public GsonConverterFactory provideConverterFactory() {
    return Preconditions.checkNotNull(
        module.provideConverterFactory(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GsonConverterFactory> create(
      NetworkModule module, Provider<Gson> gsonProvider) {
    return new ConverterFactory_Factory(module, gsonProvider);
  }
}
