/*
 * Downloads a resource zip by URL and extracts it into a directory named from the URL's hash, then
 * returns that directory. Later calls for the same URL find the directory and return at once. The
 * work runs on a new thread that reuses FileManager.download and unzips into a temporary .unzip
 * directory. That directory is renamed into place only when extraction completes, so an existing
 * directory holds a full extraction. init must set zipDir before use.
 */
package ltd.hyct.examaia.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 曲目资源 zip：按地址下载一次并解压，之后直接返回解压目录
 */
public class ZipFileManager {

    /**
     * 下载解压期间显示/隐藏加载框，可在任意线程调用
     */
    public interface LoadingAble {
        void showLoading();

        void dismissLoading();
    }

    private static ZipFileManager instance;
    private File zipDir;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        getInstance().zipDir = new File(context.getFilesDir(), "zip");
    }

    public static synchronized ZipFileManager getInstance() {
        if (instance == null) {
            instance = new ZipFileManager();
        }
        return instance;
    }

    /**
     * onFinish 得到解压后目录的绝对路径
     */
    public void getZipDir(String url, LoadingAble loadingAble, FileDownloanListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onFail("资源地址为空");
            return;
        }
        // The hash name keeps the URL's extension, so ".zip" is stripped to name the directory;
        // the zip itself is saved as name.zip beside it.
        String name = FileManager.getFileName(url).replace(".zip", "");
        File dir = new File(zipDir, name);
        if (dir.exists()) {
            listener.onFinish(dir.getAbsolutePath());
            return;
        }
        loadingAble.showLoading();
        // Download progress reaches listener.onProgress; the unzip step reports none.
        listener.onStart();
        new Thread(() -> {
            File zip = new File(zipDir, name + ".zip");
            File unzipping = new File(zipDir, name + ".unzip");
            try {
                FileManager.getInstance().download(url, zip, listener);
                // Clears anything left by an earlier attempt that stopped during extraction.
                FileManager.deleteFile(unzipping);
                unzip(zip, unzipping);
                if (!unzipping.renameTo(dir)) {
                    throw new IOException("rename failed " + dir);
                }
                handler.post(() -> {
                    loadingAble.dismissLoading();
                    listener.onFinish(dir.getAbsolutePath());
                });
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the partial extraction is removed, so the next call starts over.
                FileManager.deleteFile(unzipping);
                handler.post(() -> {
                    loadingAble.dismissLoading();
                    listener.onFail("资源下载失败，请重试");
                });
            } finally {
                // The zip is deleted on both success and failure; only the extracted directory is
                // kept.
                zip.delete();
            }
        }).start();
    }

    /**
     * 已缓存的曲目资源大小（字节）
     */
    public long getCacheSize() {
        return getSize(zipDir);
    }

    public void clearCache() {
        FileManager.deleteFile(zipDir);
    }

    private static void unzip(File zip, File destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                String destPath = destDir.getCanonicalPath();
                String outPath = out.getCanonicalPath();
                // An entry whose canonical path falls outside destDir, such as "../x", stops the
                // whole extraction with an IOException.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("invalid zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because the entries for them need not come
                // first.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }

    /**
     * Recursive byte total. A plain file has no listing and counts its own length, and a missing
     * path counts 0.
     */
    private static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
