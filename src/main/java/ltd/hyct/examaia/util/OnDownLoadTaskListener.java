/*
 * Declares one progress callback taking an int and five callbacks without arguments.
 */
package ltd.hyct.examaia.util;

/**
 * 安装包下载回调，均在主线程
 */
public interface OnDownLoadTaskListener {
    void onSuccess();

    void onException();

    void onFailed();

    void onPaused();

    void onCanceled();

    void onProgress(int progress);
}
