/*
 * Builds the HoverApi service on demand. Each get pulls a Retrofit from its provider, hands it to
 * NetworkModule.provideHoverApi and rejects a null result.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

import javax.inject.Provider;

public final class NetworkModule_ProvideHoverApiFactory implements Factory<HoverApi> {
  private final NetworkModule module;

  /**
   * Which of the package's Retrofit bindings arrives here is decided by whoever wires this
   * provider in; this class does not choose.
   */
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideHoverApiFactory(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public HoverApi get() {
    // The Retrofit is obtained before the module method runs, so any failure building it surfaces
    // from this call.
    return Preconditions.checkNotNull(
        module.provideHoverApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HoverApi> create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideHoverApiFactory(module, retrofitProvider);
  }

  /** Proxies {@link NetworkModule#provideHoverApi(Retrofit)}. */
  public static HoverApi proxyProvideHoverApi(NetworkModule instance, Retrofit retrofit) {
    return instance.provideHoverApi(retrofit);
  }
}
