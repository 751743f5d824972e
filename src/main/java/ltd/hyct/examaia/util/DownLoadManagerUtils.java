/*
 * Downloads an update APK on a background thread to a fixed path and opens the system installer
 * for a given file. startDownLoad stores the application context that installApk later uses, so
 * installApk needs a prior startDownLoad call or mContext is null. Progress is passed on as
 * FileManager reports it, while success and failure are posted to the main thread.
 */
package ltd.hyct.examaia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;

/**
 * 新版本安装包的下载与安装
 */
public class DownLoadManagerUtils {
    private static DownLoadManagerUtils instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The application context rather than the caller's, so the singleton does not hold on to an
     * activity.
     */
    private Context mContext;

    public static synchronized DownLoadManagerUtils getInstance() {
        if (instance == null) {
            instance = new DownLoadManagerUtils();
        }
        return instance;
    }

    /**
     * 下载到 FileManager.UPDATEFILE，回调在主线程
     */
    public void startDownLoad(String url, OnDownLoadTaskListener listener, Context context) {
        mContext = context.getApplicationContext();
        File apkFile = new File(FileManager.UPDATEFILE);
        new Thread(() -> {
            try {
                FileManager.getInstance().download(url, apkFile, new FileDownloanListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Not posted to the handler, so this runs on whatever thread FileManager
                        // calls it from.
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onFinish(String path) {
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                });
                // Success is signalled when download returns normally; only an IOException leads
                // to onFailed.
                handler.post(listener::onSuccess);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(listener::onFailed);
            }
        }).start();
    }

    public void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because mContext is the application context, which cannot start an activity into
        // an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared with this name, or getUriForFile
            // throws.
            uri = FileProvider.getUriForFile(mContext, "ltd.hyct.examaia", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        // This MIME type routes the intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
