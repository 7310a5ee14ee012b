/*
 * Retrofit converter factory that gives Retrofit a Gson-backed converter for each request or
 * response body type. Both methods look up a TypeAdapter for the declared type from the shared
 * Gson instance and wrap it. JSON writing and reading are left to GsonRequestBodyConverter and
 * GsonResponseBodyConverter.
 */
package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 用Gson解析json
 */

public final class GsonConverterFactory extends Converter.Factory {

	public final Gson gson;

	public GsonConverterFactory(Gson gson) {
		this.gson = gson;
	}

	/**
	 * Rejects a null Gson here, while the public constructor does no such check.
	 */
	public static GsonConverterFactory create(Gson gson) {
		if (gson == null)
			throw new NullPointerException("gson == null");
		return new GsonConverterFactory(gson);
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
	    Annotation[] methodAnnotations, Retrofit retrofit) {
		TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
		// The cast to Object lets one converter class serve any type.
		return new GsonRequestBodyConverter<>(gson, (TypeAdapter<Object>) adapter);
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
	    Retrofit retrofit) {
		TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
		return new GsonResponseBodyConverter<>(gson, (TypeAdapter<Object>) adapter);
	}
}
