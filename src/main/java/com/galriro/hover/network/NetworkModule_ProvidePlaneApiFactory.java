/*
 * Builds the PlaneApi service on demand. Each get takes a Retrofit from its provider, passes it to
 * NetworkModule.providePlaneApi and refuses a null result.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

import javax.inject.Provider;

public final class NetworkModule_ProvidePlaneApiFactory implements Factory<PlaneApi> {
  private final NetworkModule module;

  /**
   * The Retrofit behind this provider is chosen by the wiring, not here, so PlaneApi uses
   * whichever base URL and client that instance was built with.
   */
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvidePlaneApiFactory(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PlaneApi get() {
    // The Retrofit is fetched first, so errors building it propagate from this call before the
    // module method runs.
    return Preconditions.checkNotNull(
        module.providePlaneApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlaneApi> create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvidePlaneApiFactory(module, retrofitProvider);
  }

  /** Proxies {@link NetworkModule#providePlaneApi(Retrofit)}. */
  public static PlaneApi proxyProvidePlaneApi(NetworkModule instance, Retrofit retrofit) {
    return instance.providePlaneApi(retrofit);
  }
}
