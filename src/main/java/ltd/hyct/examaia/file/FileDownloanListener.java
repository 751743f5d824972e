/*
 * Receives a download's start, percentage progress, final local path or failure message.
 */
package ltd.hyct.examaia.file;

/**
 * 文件下载回调，均在主线程
 */
public interface FileDownloanListener {
    void onStart();

    void onProgress(int progress);

    /**
     * @param path 本地文件（或解压后的目录）的绝对路径
     */
    void onFinish(String path);

    void onFail(String msg);
}
