/*
 * Follows the same dispatch as BaseCallback, with two differences. On code 200, the data goes
 * through toString() rather than Gson. On code 401, responseInfo is never called: the session is
 * cleared and LoginActivity opened without notifying the subclass. Every other path reports an
 * error with the request URL as text.
 */
package ltd.hyct.examaia.network;

import android.content.Intent;

import androidx.annotation.NonNull;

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
public abstract class BaseDataIsStringCallback implements Callback<BaseResultModel> {

    public static final int RESPONSE_CODE_成功 = 200;
    public static final int RESPONSE_CODE_token失效 = 401;

    private boolean isLog = true;

    @Override
    public void onResponse(@NonNull Call<BaseResultModel> call, @NonNull Response<BaseResultModel> response) {
        BaseResultModel model = response.body();
        if (model != null) {
            if (RESPONSE_CODE_成功 == model.getCode()) {
                if (model.getData() != null) {
                    // If the data is the String abc, the result is abc, where BaseCallback would
                    // send the quoted JSON literal "abc". A map arrives in Map.toString form, such
                    // as {a=b}.
                    responseInfo(false, call.request().url() + ""
                            , model.getData().toString());
                } else {
                    responseInfo(false, call.request().url() + "", "");
                }
            } else if (RESPONSE_CODE_token失效 == model.getCode()) {
                // No responseInfo call happens on this path, so a caller waiting for any reply
                // gets none when the token is rejected.
                ActivityUtil.getInstance().clearActivitys();
                SharePUtils.getInstence().settings.edit().clear().apply();
                Intent intent = new Intent(App.getINSTANCE(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getINSTANCE().startActivity(intent);
            } else {
                if (model.getMsg() != null) {
                    // Server messages containing either text are swapped for a generic retry
                    // message.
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
            // Reached when Retrofit yields no body, which includes every non-successful HTTP
            // status.
            responseInfo(true, call.request().url() + ""
                    , "网络异常，请稍后重试");
        }
    }

    @Override
    public void onFailure(@NonNull Call<BaseResultModel> call, @NonNull Throwable e) {
        responseInfo(true, call.request().url() + "", "网络异常，请稍后重试");
    }

    public BaseDataIsStringCallback noLog() {
        isLog = false;
        return this;
    }

    public abstract void responseInfo(boolean isError, String urlStr, String result);
}
