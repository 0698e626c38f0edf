/*
 * Supplies a PlaneApi by taking a Retrofit from retrofitProvider and passing it to
 * NetworkModule.providePlaneApi, which creates the interface implementation from it; get() and
 * providePlaneApi() do the same work.
 */
package com.galriro.core.module;

import com.galriro.core.network.api.PlaneApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class PlaneApi_Factory implements Factory<PlaneApi> {
  private final NetworkModule module;
  private final Provider<Retrofit> retrofitProvider;

  public PlaneApi_Factory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PlaneApi get() {
    return providePlaneApi();
  }

  /**
   * The Retrofit is fetched on every call, so the host and client PlaneApi uses follow the binding
   * of retrofitProvider; a null result throws NullPointerException.
   */
  public PlaneApi providePlaneApi() {
    return Preconditions.checkNotNull(
        module.providePlaneApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlaneApi> create(
      NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new PlaneApi_Factory(module, retrofitProvider);
  }
}
