/*
 * Receives an upload's start, progress, the server's file URL, or a failure message.
 */
package ltd.hyct.examaia.file;

/**
 * 文件上传回调
 */
public interface FileUploadListener {
    void onStart();

    void onProgress(int progress);

    /**
     * @param url 服务器返回的文件地址
     */
    void onFinish(String url);

    void onFail(String msg);
}
