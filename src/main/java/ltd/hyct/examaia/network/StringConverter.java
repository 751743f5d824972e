/*
 * Reads an entire response body into one String via string(), which buffers the whole body in
 * memory and consumes it. INSTANCE is one shared converter.
 */
package ltd.hyct.examaia.network;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class StringConverter implements Converter<ResponseBody, String> {

    public static final StringConverter INSTANCE = new StringConverter();

    @Override
    public String convert(ResponseBody value) throws IOException {
        String result = value.string();
        return result;
    }
}
