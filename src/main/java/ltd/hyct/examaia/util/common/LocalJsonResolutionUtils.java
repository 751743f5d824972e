/*
 * Reads a whole asset file as UTF-8 text and returns it as one string. `readLine` drops line
 * terminators, so the lines are joined with no newlines between them.
 */
package ltd.hyct.examaia.util.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LocalJsonResolutionUtils {
    /**
     * AssetManager 根据文件名读取json
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf=null;
        try {
            // If opening or reading fails, the exception is only printed. The method returns
            // whatever was read so far, which is empty when the open fails.
            bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName), "utf-8"));
            String line="";
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // `bf` stays null when `open` throws, so the close is guarded.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }
}
