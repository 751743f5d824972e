/*
 * Turns each Retrofit reply into one call of the abstract responseInfo(isError, url, result),
 * passing the request URL as text every time. A body with code 200 gives isError false, with the
 * data as JSON. Code 401 reports a timeout, then wipes the session and opens LoginActivity. Every
 * other outcome gives isError true with a message.
 */
package ltd.hyct.examaia.network;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.activity.LoginActivity;
import ltd.hyct.examaia.util.ActivityUtil;
import ltd.hyct.examaia.util.SharePUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Title: 网络请求基类
 */
public abstract class BaseCallback implements Callback<BaseResultModel> {

    public static final int RESPONSE_CODE_成功 = 200;
    public static final int RESPONSE_CODE_token失效 = 401;

    private boolean isLog = true;

    @Override
    public void onResponse(@NonNull Call<BaseResultModel> call, @NonNull Response<BaseResultModel> response) {
        BaseResultModel model = response.body();
        if (model != null) {
            if (RESPONSE_CODE_成功 == model.getCode()) {
                if (model.getData() != null) {
                    // Gson reserializes the data, so a map holding key total with value 3 arrives
                    // as {"total":3}.
                    responseInfo(false, call.request().url() + ""
                            , new Gson().toJson(model.getData()));
                } else {
                    responseInfo(false, call.request().url() + "", "");
                }
            } else if (RESPONSE_CODE_token失效 == model.getCode()) {
                // The subclass is told first; only then are activities cleared, settings erased
                // and LoginActivity opened.
                responseInfo(true, call.request().url() + "", "登录超时");

                ActivityUtil.getInstance().clearActivitys();
                SharePUtils.getInstence().settings.edit().clear().apply();
                Intent intent = new Intent(App.getINSTANCE(), LoginActivity.class);
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getINSTANCE().startActivity(intent);
            } else {
                if (model.getMsg() != null) {
                    // A server message containing either text is swapped for a generic retry
                    // message instead of being passed on.
                    if (model.getMsg().contains("Exception") || model.getMsg().contains("Validation failed for object")) {
                        responseInfo(true, call.request().url() + ""
                                , "网络异常，请重试");
                    } else {
                        responseInfo(true, call.request().url() + ""
                                , model.getMsg());
                    }
                } else {
                    responseInfo(true, call.request().url() + ""
                            , "网络异常");
                }
            }

        } else {
            // Retrofit leaves the body null for a non-successful HTTP status, so those replies
            // also end here.
            responseInfo(true, call.request().url() + ""
                    , "网络异常，请稍后重试");
        }
    }

    @Override
    public void onFailure(@NonNull Call<BaseResultModel> call, @NonNull Throwable e) {
        responseInfo(true, call.request().url() + "", "网络异常，请稍后重试");
    }

    /**
     * Clears isLog and returns this instance, so the call can be chained onto the constructor
     * expression.
     */
    public BaseCallback noLog() {
        isLog = false;
        return this;
    }

    public abstract void responseInfo(boolean isError, String urlStr, String result);
}
