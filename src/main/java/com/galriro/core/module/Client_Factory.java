/*
 * Supplies the plain OkHttpClient from NetworkModule.provideClient: each get() calls the module
 * again for a new client, and a null result throws NullPointerException with the given message.
 */
package com.galriro.core.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;

public final class Client_Factory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public Client_Factory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideClient();
  }

  public OkHttpClient provideClient() {
    return Preconditions.checkNotNull(
        module.provideClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkModule module) {
    return new Client_Factory(module);
  }
}
