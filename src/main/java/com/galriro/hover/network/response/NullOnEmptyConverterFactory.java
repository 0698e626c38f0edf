/*
 * Retrofit converter factory that returns null for a body whose declared length is zero and passes
 * every other body to the next matching converter.
 */
package com.galriro.hover.network.response;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Looks only at factories after this one, so this factory must be registered before the
        // converter it wraps, e.g. a Gson factory.
        final Converter delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // An unknown length is -1, so such bodies still reach the delegate.
                if (value.contentLength() == 0) {
                    return null;
                }
                return delegate.convert(value);
            }
        };
    }
}
