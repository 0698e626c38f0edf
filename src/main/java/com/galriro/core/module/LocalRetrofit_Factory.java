/*
 * Builds the Retrofit aimed at Hosts.droneUrl() by pulling a converter factory, a call adapter
 * factory and an OkHttpClient from its providers and passing them to
 * NetworkModule.provideLocalRetrofit. That module method puts its own NullOnEmptyConverterFactory
 * ahead of the supplied converter factory, so that factory is consulted first for every body.
 */
package com.galriro.core.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class LocalRetrofit_Factory implements Factory<Retrofit> {
  private final NetworkModule module;
  private final Provider<GsonConverterFactory> converterFactoryProvider;
  private final Provider<CallAdapter.Factory> callAdapterFactoryProvider;
  /**
   * Whichever OkHttpClient this yields decides whether calls to this host go through the response
   * cache.
   */
  private final Provider<OkHttpClient> clientProvider;

  public LocalRetrofit_Factory(
      NetworkModule module,
      Provider<GsonConverterFactory> converterFactoryProvider,
      Provider<CallAdapter.Factory> callAdapterFactoryProvider,
      Provider<OkHttpClient> clientProvider) {
    assert module != null;
    this.module = module;
    assert converterFactoryProvider != null;
    this.converterFactoryProvider = converterFactoryProvider;
    assert callAdapterFactoryProvider != null;
    this.callAdapterFactoryProvider = callAdapterFactoryProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return provideLocalRetrofit();
  }

  /**
   * Providers are read on every call in argument order and nothing is cached here, so each get()
   * returns a new Retrofit; a null one throws NullPointerException.
   */
  public Retrofit provideLocalRetrofit() {
    return Preconditions.checkNotNull(
        module.provideLocalRetrofit(
            converterFactoryProvider.get(), callAdapterFactoryProvider.get(), clientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor; the providers are stored, not called.
   */
  public static Factory<Retrofit> create(
      NetworkModule module,
      Provider<GsonConverterFactory> converterFactoryProvider,
      Provider<CallAdapter.Factory> callAdapterFactoryProvider,
      Provider<OkHttpClient> clientProvider) {
    return new LocalRetrofit_Factory(
        module, converterFactoryProvider, callAdapterFactoryProvider, clientProvider);
  }
}
