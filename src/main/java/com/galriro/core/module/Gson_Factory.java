/*
 * Hands out the Gson from NetworkModule.provideGson, which constructs a new Gson on every call, so
 * each get() returns a separate instance; a null result would throw NullPointerException with the
 * given message.
 */
package com.galriro.core.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class Gson_Factory implements Factory<Gson> {
  private final NetworkModule module;

  public Gson_Factory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson();
  }

  public Gson provideGson() {
    return Preconditions.checkNotNull(
        module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(NetworkModule module) {
    return new Gson_Factory(module);
  }
}
