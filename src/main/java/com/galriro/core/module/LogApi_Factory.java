/*
 * Supplies a LogApi by taking a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideLogApi, which creates the interface implementation from it; get() and
 * provideLogApi() do the same work.
 */
package com.galriro.core.module;

import com.galriro.core.network.api.LogApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class LogApi_Factory implements Factory<LogApi> {
  private final NetworkModule module;
  private final Provider<Retrofit> retrofitProvider;

  public LogApi_Factory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LogApi get() {
    return provideLogApi();
  }

  /**
   * retrofitProvider is read on each call, so the host LogApi talks to is fixed by that binding; a
   * null result throws NullPointerException.
   */
  public LogApi provideLogApi() {
    return Preconditions.checkNotNull(
        module.provideLogApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LogApi> create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    return new LogApi_Factory(module, retrofitProvider);
  }
}
