/*
 * Downloads files into a local directory under a name derived from the URL, so a URL fetched once
 * is served from disk afterwards. It also uploads files through the app's request interface.
 * Downloads run on a new thread and report back through a main-thread Handler. ZipFileManager also
 * calls download directly on its own thread. init must run first to set the cache paths.
 */
package ltd.hyct.examaia.file;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.BaseDataIsStringCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载（按地址缓存）与上传
 */
public class FileManager {
    // 作答录音等文件的缓存目录
    public static String PATH_作答文件;
    // 试题语音的缓存目录
    public static String PATH_试题;
    // 新版本安装包
    public static String UPDATEFILE;

    private static FileManager instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sets the three paths under the app's private files directory; clearCache and any reader of
     * these fields rely on this having run.
     */
    public static void init() {
        File root = App.getINSTANCE().getFilesDir();
        PATH_作答文件 = new File(root, "answer").getAbsolutePath();
        PATH_试题 = new File(root, "question").getAbsolutePath();
        UPDATEFILE = new File(root, "update/update.apk").getAbsolutePath();
    }

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * 下载到 dirPath，同一地址已下载过则直接返回本地文件
     */
    public void downloadFileByFileUrl(String url, String dirPath, FileDownloanListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onFail("文件地址为空");
            return;
        }
        // A file under the final name is complete, because download writes to a .tmp file and
        // renames it only after the whole body is written.
        File file = new File(dirPath, getFileName(url));
        // A cache hit or an empty URL calls the listener on the caller's thread; the other
        // outcomes are posted to the main thread.
        if (file.exists()) {
            listener.onFinish(file.getAbsolutePath());
            return;
        }
        listener.onStart();
        new Thread(() -> {
            try {
                download(url, file, listener);
                handler.post(() -> listener.onFinish(file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> listener.onFail("文件下载失败"));
            }
        }).start();
    }

    /**
     * 在当前线程下载 url 到 target（先写临时文件，完成后改名），进度在主线程回调 onProgress
     */
    public void download(String url, File target, FileDownloanListener listener) throws IOException {
        // Writing to name.tmp first keeps a half-written download from appearing under the target
        // name.
        File tmp = new File(target.getPath() + ".tmp");
        tmp.getParentFile().mkdirs();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the length is unknown; in that case no progress is
            // reported.
            long total = body.contentLength();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long sum = 0;
                int last = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    sum += len;
                    if (total > 0) {
                        // Percent done, truncated: with total 50000 and sum 8192, 819200 / 50000
                        // gives 16. Only changed values are posted, so there are at most 101
                        // posts.
                        int progress = (int) (sum * 100 / total);
                        if (progress != last) {
                            last = progress;
                            handler.post(() -> listener.onProgress(progress));
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // 地址格式不对
            throw new IOException(e);
        }
        // Any existing target is removed before the rename; a failed rename surfaces as an
        // IOException.
        target.delete();
        if (!tmp.renameTo(target)) {
            throw new IOException("rename failed " + target);
        }
    }

    /**
     * 上传到 child/file/upload，成功时 onFinish 得到服务器返回的文件地址
     *
     * @param type 上传用途（如 "answer"），接口只收文件本身
     */
    public void uploadFile(File file, String type, FileUploadListener listener) {
        // onStart fires before the request. onFinish gets the response string and onFail gets the
        // error text, both from the callback.
        listener.onStart();
        HttpRequestUtil.mRequestInterface.uploadFile(toPart(file, "application/octet-stream"))
                .enqueue(new BaseDataIsStringCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String result) {
                        if (isError) {
                            listener.onFail(result);
                        } else {
                            listener.onFinish(result);
                        }
                    }
                });
    }

    /**
     * 上传头像到 user/image
     */
    public void uploadFileToSetUserImg(File file, BaseCallback callback) {
        HttpRequestUtil.mRequestInterface.swichUserImage(toPart(file, "image/*")).enqueue(callback);
    }

    /**
     * 清空作答文件和试题语音的缓存
     */
    public static void clearCache() {
        deleteFile(new File(PATH_作答文件));
        deleteFile(new File(PATH_试题));
    }

    /**
     * Wraps the file as the multipart part named "file", using the file's own name as the
     * filename.
     */
    private static MultipartBody.Part toPart(File file, String mediaType) {
        RequestBody body = RequestBody.create(MediaType.parse(mediaType), file);
        return MultipartBody.Part.createFormData("file", file.getName(), body);
    }

    /**
     * 以地址的 MD5 为文件名，保留原扩展名
     */
    static String getFileName(String url) {
        // If MD5 is unavailable, the raw URL is used as the base name.
        String name = url;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // The digest in hex, zero-padded to 32 digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The extension comes from the last path segment once any query is dropped. For
        // …/audio/b.mp3?t=1 the segment is b.mp3, giving the hash plus ".mp3"; a segment with no
        // dot adds nothing.
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot >= 0 ? name + last.substring(dot) : name;
    }

    /**
     * Deletes depth-first, children before the directory, since a directory that still has
     * contents cannot be deleted. A plain file or a missing path has no listing and is deleted
     * directly.
     */
    static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
