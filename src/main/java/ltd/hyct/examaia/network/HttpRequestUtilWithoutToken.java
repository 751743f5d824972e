package ltd.hyct.examaia.network;

import android.os.Handler;
import android.os.Looper;

import ltd.hyct.examaia.constant.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Title: 不带token的网络请求（登录、注册、验证码）
 */
public class HttpRequestUtilWithoutToken {

    public static HttpRequestInterface mRequestInterface = new Retrofit.Builder()
            .baseUrl(System.getProperty("examaia.root_url", Config.ROOT_URL))
            .addConverterFactory(GsonConverterFactory.create())
            // callbacks on the main thread, as Retrofit does on a device, also where it can't tell it runs on Android
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(HttpRequestInterface.class);
}
