/*
 * Wraps the next Retrofit body converter and returns null when a response body reports zero
 * length, so empty bodies never reach the wrapped converter.
 */
package com.galriro.core.network.response;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 过滤 为空的 json 不执行 convert 直接返回 null
 */


public class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, final Retrofit retrofit) {
        // nextResponseBodyConverter skips this factory in the chain, so this factory must be
        // registered before the converter it wraps.
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // A body whose length is unknown (-1) still goes to the delegate.
                if (value.contentLength() == 0) return null;
                return delegate.convert(value);
            }
        };
    }
}
