/*
 * Builds the UpdateApi service on demand. Each get pulls a Retrofit from its provider, passes it
 * to NetworkModule.provideUpdateApi and rejects a null result.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

import javax.inject.Provider;

public final class NetworkModule_ProvideUpdateApiFactory implements Factory<UpdateApi> {
  private final NetworkModule module;

  /**
   * The wiring, not this class, decides which Retrofit instance and therefore which base URL the
   * update endpoints resolve against.
   */
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideUpdateApiFactory(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UpdateApi get() {
    // Because the Retrofit is fetched first, any failure creating it surfaces from this call.
    return Preconditions.checkNotNull(
        module.provideUpdateApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UpdateApi> create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideUpdateApiFactory(module, retrofitProvider);
  }

  /** Proxies {@link NetworkModule#provideUpdateApi(Retrofit)}. */
  public static UpdateApi proxyProvideUpdateApi(NetworkModule instance, Retrofit retrofit) {
    return instance.provideUpdateApi(retrofit);
  }
}
