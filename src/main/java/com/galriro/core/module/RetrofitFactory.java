/*
 * Builds a Retrofit instance through NetworkModule.provideReleaseRetrofit from a Gson converter
 * factory and an OkHttp client, and rejects a null result. In DaggerAppComponent it receives the
 * second client, and its memoized result backs only UpdateApi.
 */
package com.galriro.core.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("all")
public final class RetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule networkModule;

  private final Provider<GsonConverterFactory> gsonConverterFactoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public RetrofitFactory(
      NetworkModule networkModule,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    // Holds providers rather than values, so the converter and client are requested only when
    // get() runs; these asserts apply only with assertions enabled.
    assert networkModule != null;
    this.networkModule = networkModule;
    assert gsonConverterFactoryProvider != null;
    this.gsonConverterFactoryProvider = gsonConverterFactoryProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // Unlike the other three Retrofit factories in the component, no call adapter factory is
    // passed. Both providers are read on each call, though in the component they return cached
    // objects.
    return Preconditions.checkNotNull(
        networkModule.provideReleaseRetrofit(
            gsonConverterFactoryProvider.get(), okHttpClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      NetworkModule networkModule,
      Provider<GsonConverterFactory> gsonConverterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new RetrofitFactory(
        networkModule, gsonConverterFactoryProvider, okHttpClientProvider);
  }
}
