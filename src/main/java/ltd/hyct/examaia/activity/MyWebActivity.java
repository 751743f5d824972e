package ltd.hyct.examaia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.ityll.pianopre_school_education.R;

public class MyWebActivity extends BaseActivity {

    private String title;
    private String url;
    WebView wv_activity_web;
    @Override
    protected int getContentView() {
        return R.layout.activity_web;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wv_activity_web = findViewById(R.id.wv_activity_web);
        // The extras must be read before the url check at the end of onCreate. Without a url
        // extra, url stays null.
        getParam();
        WebSettings wes;
        wes= wv_activity_web.getSettings();
        wes.setJavaScriptEnabled(true);
        wes.setCacheMode(WebSettings.LOAD_DEFAULT);//设置 缓存模式
        wes.setDomStorageEnabled(true);//开启 dom storage API 功能
        wes.setSupportZoom(true);//设置是否支持缩放
        wes.setDisplayZoomControls(true);//设置是否显示缩放的图标
        wes.setBuiltInZoomControls(false);//设置是否启用内置缩放控件
        wv_activity_web.getSettings().setJavaScriptEnabled(true);//启用js
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above this turns on remote debugging for every WebView in the process,
            // not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        wv_activity_web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, java.lang.String title) {
                super.onReceivedTitle(view, title);
            }
        });
        wv_activity_web.setWebViewClient(new WebViewClient() {

            /*当打开的链接中 包含 urlScheme跳转第三方app页面逻辑实现*/
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http: and https: links load in this same WebView, and returning true keeps the
                // system from opening them elsewhere.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                // Any other scheme, such as a tel: link, goes to whichever app handles it. If no
                // app can, startActivity throws, the exception is ignored, and the link still
                // counts as handled.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    /*防止没有安装的情况*/
                }
                return true;
            }

            //请求网络失败
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismissLoadingDialog();
                ToastUtils.showToast("加载失败，请检查链接地址！");
            }

            //网络完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoadingDialog();
            }

            //网络开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoadingDialog();
            }
        });
        // This check is stricter than the one in shouldOverrideUrlLoading because it requires the
        // slashes, so a value like "http:foo" is rejected here.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            wv_activity_web.loadUrl(url);
        } else {
            ToastUtils.showToast("地址错误，请重试！");
        }
    }
    /**
     * This builds the extras under the keys "title" and "url", the same keys that getParam reads.
     */
    public static Bundle initParam(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        return bundle;
    }

    private void getParam() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
    }
}
