package ltd.hyct.examaia.network;

import android.os.Handler;
import android.os.Looper;

import ltd.hyct.examaia.constant.Config;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.util.SharePUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Title: 带token的网络请求
 */
public class HttpRequestUtil {

    public static HttpRequestInterface mRequestInterface = new Retrofit.Builder()
            .baseUrl(System.getProperty("examaia.root_url", Config.ROOT_URL))
            .client(new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header(Config.AUTHORIZATION, SharePUtils.getInstence().getStringData(SPEnum.AUTHORIZATION, ""))
                            .build()))
                    .build())
            .addConverterFactory(GsonConverterFactory.create())
            // callbacks on the main thread, as Retrofit does on a device, also where it can't tell it runs on Android
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(HttpRequestInterface.class);
}
