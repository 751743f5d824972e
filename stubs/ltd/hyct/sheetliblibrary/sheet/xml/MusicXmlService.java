package ltd.hyct.sheetliblibrary.sheet.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the sheet-music library's MusicXmlService (the library is not to be had): reads a
 * MusicXML file's text, which Parse_multi parses.
 */
public class MusicXmlService {

    public static String getMusicXml(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
