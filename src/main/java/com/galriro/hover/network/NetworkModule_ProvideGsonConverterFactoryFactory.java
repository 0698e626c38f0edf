/*
 * Supplies a GsonConverterFactory to the dependency graph. Each get asks the Gson provider for an
 * instance and passes it to NetworkModule.provideGsonConverterFactory, then checks the result.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.gson.Gson;

import retrofit2.converter.gson.GsonConverterFactory;

import javax.inject.Provider;

public final class NetworkModule_ProvideGsonConverterFactoryFactory
    implements Factory<GsonConverterFactory> {
  private final NetworkModule module;

  /**
   * This provider is queried again on every get, so whether one Gson is shared depends on how the
   * provider is scoped, not on this class.
   */
  private final Provider<Gson> gsonProvider;

  public NetworkModule_ProvideGsonConverterFactoryFactory(
      NetworkModule module, Provider<Gson> gsonProvider) {
    // These checks run only when the JVM has assertions enabled; otherwise a null is stored
    // silently and fails later in get.
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GsonConverterFactory get() {
    // A null from the module becomes a NullPointerException with this message instead of reaching
    // callers.
    return Preconditions.checkNotNull(
        module.provideGsonConverterFactory(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GsonConverterFactory> create(
      NetworkModule module, Provider<Gson> gsonProvider) {
    return new NetworkModule_ProvideGsonConverterFactoryFactory(module, gsonProvider);
  }

  /** Proxies {@link NetworkModule#provideGsonConverterFactory(Gson)}. */
  public static GsonConverterFactory proxyProvideGsonConverterFactory(
      NetworkModule instance, Gson gson) {
    return instance.provideGsonConverterFactory(gson);
  }
}
