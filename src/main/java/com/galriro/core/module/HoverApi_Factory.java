/*
 * Supplies a HoverApi by taking a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideHoverApi, which creates the interface implementation from that Retrofit;
 * get() and provideHoverApi() do the same work.
 */
package com.galriro.core.module;

import com.galriro.core.network.api.HoverApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class HoverApi_Factory implements Factory<HoverApi> {
  private final NetworkModule module;
  private final Provider<Retrofit> retrofitProvider;

  public HoverApi_Factory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public HoverApi get() {
    return provideHoverApi();
  }

  /**
   * The Retrofit is fetched on every call, so the base URL, converters and client behind the API
   * are decided by how retrofitProvider is bound; a null result throws NullPointerException.
   */
  public HoverApi provideHoverApi() {
    return Preconditions.checkNotNull(
        module.provideHoverApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HoverApi> create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new HoverApi_Factory(module, retrofitProvider);
  }
}
