/*
 * Produces the Retrofit for the update service. Each get resolves a GsonConverterFactory and an
 * OkHttpClient from their providers and passes both to NetworkModule.provideUpdateRetrofit. The
 * UpdateApi factory consumes this result when wired to it.
 */
package com.galriro.hover.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import javax.inject.Provider;

public final class NetworkModule_ProvideUpdateRetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<GsonConverterFactory> gcfProvider;

  /**
   * The client is injected separately, so the update Retrofit may share or differ from the client
   * used by the other Retrofit bindings, depending on the wiring.
   */
  private final Provider<OkHttpClient> ohcProvider;

  public NetworkModule_ProvideUpdateRetrofitFactory(
      NetworkModule module,
      Provider<GsonConverterFactory> gcfProvider,
      Provider<OkHttpClient> ohcProvider) {
    // Checked only when assertions are enabled; otherwise a null provider is kept and fails later
    // in get.
    assert module != null;
    this.module = module;
    assert gcfProvider != null;
    this.gcfProvider = gcfProvider;
    assert ohcProvider != null;
    this.ohcProvider = ohcProvider;
  }

  @Override
  public Retrofit get() {
    // The converter factory is obtained before the client; a null module result throws a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideUpdateRetrofit(gcfProvider.get(), ohcProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      NetworkModule module,
      Provider<GsonConverterFactory> gcfProvider,
      Provider<OkHttpClient> ohcProvider) {
    return new NetworkModule_ProvideUpdateRetrofitFactory(module, gcfProvider, ohcProvider);
  }

  /** Proxies {@link NetworkModule#provideUpdateRetrofit(GsonConverterFactory, OkHttpClient)}. */
  public static Retrofit proxyProvideUpdateRetrofit(
      NetworkModule instance, GsonConverterFactory gcf, OkHttpClient ohc) {
    return instance.provideUpdateRetrofit(gcf, ohc);
  }
}
