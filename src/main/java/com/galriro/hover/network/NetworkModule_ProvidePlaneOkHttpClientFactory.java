/*
 * Supplies the OkHttpClient for the plane side by calling NetworkModule.providePlaneOkHttpClient,
 * kept apart from the general OkHttpClient binding.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePlaneOkHttpClientFactory
    implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public NetworkModule_ProvidePlaneOkHttpClientFactory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // Calls the module afresh on every get, and a null return is turned into a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providePlaneOkHttpClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkModule module) {
    return new NetworkModule_ProvidePlaneOkHttpClientFactory(module);
  }

  /** Proxies {@link NetworkModule#providePlaneOkHttpClient()}. */
  public static OkHttpClient proxyProvidePlaneOkHttpClient(NetworkModule instance) {
    return instance.providePlaneOkHttpClient();
  }
}
