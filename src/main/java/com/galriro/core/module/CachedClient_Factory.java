/*
 * Supplies the OkHttpClient built by NetworkModule.provideCachedClient: get() delegates to
 * provideCachedClient(), which calls the module anew each time and throws NullPointerException
 * with the given message if the module returns null.
 */
package com.galriro.core.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;

public final class CachedClient_Factory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public CachedClient_Factory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideCachedClient();
  }

  /**
   * Each call asks the module again, so each call gets a newly built client with its own Cache
   * object on the same directory.
   */
  public OkHttpClient provideCachedClient() {
    return Preconditions.checkNotNull(
        module.provideCachedClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkModule module) {
    return new CachedClient_Factory(module);
  }
}
