/*
 * Builds page-and-beat timing from a folder. An optional musicxml file supplies tempo and time
 * signature, and note.xml supplies note boxes and event times. Images named by page number give
 * page sizes, and mp3 files are paired with known player types. Each event copies the element it
 * refers to into a timed beat, which is filed under that element's page.
 */
package ltd.hyct.examaia.xmldata2;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata.PlayerType;
import ltd.hyct.sheetliblibrary.sheet.xml.MusicXmlService;
import ltd.hyct.sheetliblibrary.sheet.xml.parse.Parse_multi;
import ltd.hyct.sheetliblibrary.sheet.xml.parse.SheetMusicQuestion;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// 解析自己导出的XML数据
public class XmlDateMine implements Serializable {


    /**
     * speed, numberator and denominator stay 0 when the folder has no musicxml file.
     */
    public int speed;
    public int numberator;
    public int denominator;

    public List<PageBean> pageBeans = new ArrayList<>();
    public List<MusicDatabean.FileInfo> fileInfos = new ArrayList<>();

    public MusicDatabean.FileInfo getFileByName(String name) {
        for (MusicDatabean.FileInfo fileinfo : fileInfos) {
            if (fileinfo.playerType.equals(name)) {
                return fileinfo;
            }
        }
        return null;
    }

    public static XmlDateMine parseFromXml(String absPath) throws IOException {
        XmlDateMine dateMine = new XmlDateMine();
        File dir = new File(absPath);
        File note = new File(dir, "note.xml");
        File[] files = dir.listFiles();

        File xmlFile = null;
        // The first file listed whose name ends with "musicxml" is used; listFiles has no fixed
        // order, so with several such files the choice is not fixed.
        for (File f : files) {
            if (f.getName().endsWith("musicxml")) {
                xmlFile = f;
                break;
            }
        }
        if (xmlFile == null) {
            dateMine.speed = 0;
        } else {

            FileInputStream  xmlStream = null;
            try {
                 xmlStream = new FileInputStream(xmlFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            SheetMusicQuestion question = Parse_multi.ParseXmlToMusicSymbols(MusicXmlService.getMusicXml(xmlStream));
            dateMine.speed = question.getTimesignature().getTempo();
            dateMine.numberator = question.getTimesignature().getNumerator();
            dateMine.denominator = question.getTimesignature().getDenominator();
        }

        List<BeatBean> beatBeans = new ArrayList<>();
        List<TimeBean> timeBeans = new ArrayList<>();
        int maxPage = 0;
        // If note.xml is missing, opening it throws and the catch below absorbs it. That leaves no
        // elements or events, so only page 0 is created.
        try (FileInputStream is = new FileInputStream(note)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(is));
            int eventCode = parser.getEventType();
            // 宽度为0时沿用上一个有效宽度
            String oldW = "446";
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("element".equals(tagName)) {
                            // Attributes are read by position, not by name. An element is expected
                            // to carry id, x, y, w, h and page in that order; an event carries
                            // element index then time.
                            String id = parser.getAttributeValue(0);
                            String x = parser.getAttributeValue(1);
                            String y = parser.getAttributeValue(2);
                            String w = parser.getAttributeValue(3);
                            // A zero width reuses the last nonzero width, unless that width
                            // exceeds 1000, in which case 446 is used. Widths 30 then 0 give 30
                            // and 30; 1200 then 0 give 1200 and 446.
                            if (!w.equals("0")) oldW = w;
                            else if (Double.parseDouble(oldW) > 1000) oldW = "446";
                            String h = parser.getAttributeValue(4);
                            String page = parser.getAttributeValue(5);
                            maxPage = Math.max(maxPage, Integer.parseInt(page));
                            beatBeans.add(new BeatBean(Double.parseDouble(x),
                                    Double.parseDouble(y),
                                    Double.parseDouble(oldW),
                                    Double.parseDouble(h),
                                    Integer.parseInt(id),
                                    Integer.parseInt(page)));
                        } else if ("event".equals(tagName)) {
                            String elid = parser.getAttributeValue(0);
                            String ctime = parser.getAttributeValue(1);
                            timeBeans.add(new TimeBean(Integer.parseInt(ctime), Integer.parseInt(elid)));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventCode = parser.next();

            }
        } catch (Exception e) {
            // A parse error stops reading but keeps the elements and events collected before it.
            e.printStackTrace();
        }
        // Pages 0 through maxPage are created, and page i uses image (i+1).png, so page 0 shows
        // 1.png.
        for (int i = 0; i <= maxPage; i++) {
            dateMine.pageBeans.add(new PageBean(i,new File(dir,(i+1)+".png").getAbsolutePath()));
        }

        List<BeatBean> newList = new ArrayList<>();
        for (TimeBean timeBean : timeBeans) {
            // elid is used as a position in the element list, in document order, and is not looked
            // up by id. An index outside that list throws IndexOutOfBoundsException.
            BeatBean b1 = beatBeans.get(timeBean.elid);
            // A fresh copy lets one element referenced by several events produce separate beats,
            // each with its own time.
            BeatBean b2 = new BeatBean(b1.x,b1.y,b1.w,b1.h,b1.id,b1.page);
            b2.time = timeBean.time;
            newList.add(b2);
        }
        for (BeatBean bb:newList){
            // Each element's page is at most maxPage, so this lookup stays inside pageBeans.
            dateMine.pageBeans.get(bb.page).beatBeans.add(bb);
        }
        for (PageBean pageBean:dateMine.pageBeans){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // If the image cannot be read, the exception is printed and w and h stay 0.
            try (FileInputStream imageStream = new FileInputStream(pageBean.pagePath)) {
                BitmapFactory.decodeStream(imageStream,null,options);
                int h = options.outHeight;
                int w = options.outWidth;
                pageBean.w = w;
                pageBean.h = h;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After sorting by id, start is the time of the lowest-id beat and end the time of the
            // highest-id beat. These are not necessarily the earliest and latest times.
            Collections.sort(pageBean.beatBeans);
            if (pageBean.beatBeans.size() != 0) {
                pageBean.start = pageBean.beatBeans.get(0).time;
                pageBean.end = pageBean.beatBeans.get(pageBean.beatBeans.size()-1).time;
            }
        }
        // The first page always starts at 0, whatever its beats say; pageBeans always has at least
        // page 0.
        dateMine.pageBeans.get(0).start = 0;
        files = dir.listFiles();
        List<File> mp3s = new ArrayList<>();
        String playerType = "";
        // The mp3 pairing matches PlayerType IDs by substring, in PlayerInsItem order, with at
        // most one file per player.
        for (File n : files) {
            String fileName = n.getName();
            if (fileName.endsWith("mp3") && (!fileName.startsWith("."))) {
                mp3s.add(n);
                playerType += n.getName();
            }
        }
        List<PlayerType.PlayerInsItem> usePlayers = new ArrayList<>();
        for (PlayerType.PlayerInsItem item : PlayerType.getAllType()) {
            if (playerType.contains(item.ID)) usePlayers.add(item);
        }
        Collections.sort(usePlayers);
        for (PlayerType.PlayerInsItem item : usePlayers) {
            for (File f : mp3s) {
                if (f.getName().contains(item.ID)) {
                    MusicDatabean.FileInfo fileInfo = new MusicDatabean.FileInfo();
                    fileInfo.path = f.getAbsolutePath();
                    fileInfo.playerImg = item.FileName;
                    fileInfo.playerType = item.Name;
                    dateMine.fileInfos.add(fileInfo);
                    break;
                }
            }
        }

        return dateMine;
    }


    /**
     * Pairs an event's time with the index of the element it refers to.
     */
    private static class TimeBean {
        public int time;
        public int elid;

        public TimeBean(int time, int elid) {
            this.time = time;
            this.elid = elid;
        }
    }
}
