package ltd.hyct.sheetliblibrary.sheet.xml.parse;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

import ltd.hyct.sheetliblibrary.other.TimeSignature;

/**
 * Stand-in for the sheet-music library's MusicXML parser (the library is not to be had): reads
 * the first time signature (time/beats, time/beat-type) and the first tempo (sound@tempo) of a
 * MusicXML score.
 */
public class Parse_multi {

    public static SheetMusicQuestion ParseXmlToMusicSymbols(String musicXml) throws IOException {
        int beats = 0;
        int beatType = 0;
        int tempo = 0;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(musicXml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("beats".equals(name) && beats == 0) {
                    beats = Integer.parseInt(parser.nextText().trim());
                } else if ("beat-type".equals(name) && beatType == 0) {
                    beatType = Integer.parseInt(parser.nextText().trim());
                } else if ("sound".equals(name) && tempo == 0 && parser.getAttributeValue(null, "tempo") != null) {
                    tempo = Math.round(Float.parseFloat(parser.getAttributeValue(null, "tempo")));
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return new SheetMusicQuestion(new TimeSignature(beats, beatType, tempo));
    }
}
