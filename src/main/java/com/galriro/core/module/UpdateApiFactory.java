/*
 * Turns a Retrofit instance into the UpdateApi service through NetworkModule.provideUpdateApi and
 * refuses a null result. The component feeds it the Retrofit built by RetrofitFactory.
 */
package com.galriro.core.module;

import com.galriro.core.network.api.UpdateApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

@SuppressWarnings("all")
public final class UpdateApiFactory implements Factory<UpdateApi> {
    private final NetworkModule networkModule;

    private final Provider<Retrofit> retrofitProvider;

    public UpdateApiFactory(NetworkModule networkModule, Provider<Retrofit> retrofitProvider) {
        // These asserts run only with assertions enabled; a null otherwise fails in get().
        assert networkModule != null;
        this.networkModule = networkModule;
        assert retrofitProvider != null;
        this.retrofitProvider = retrofitProvider;
    }

    @Override
    public UpdateApi get() {
        // The Retrofit is requested on each call, but the DoubleCheck wrapper around this factory
        // in the component limits that to one call.
        return Preconditions.checkNotNull(
                networkModule.provideUpdateApi(retrofitProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<UpdateApi> create(
            NetworkModule networkModule, Provider<Retrofit> retrofitProvider) {
        return new UpdateApiFactory(networkModule, retrofitProvider);
    }
}
