/*
 * Wraps a String as an application/octet-stream request body; the package-private constructor
 * limits creation to this package.
 */
package ltd.hyct.examaia.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

public class StringRequestBodyConverter implements Converter<String, RequestBody> {

    StringRequestBodyConverter() {
    }

    @Override
    public RequestBody convert(String value) throws IOException {
        return RequestBody.create(MediaType.parse("application/octet-stream"), value);
    }

}
