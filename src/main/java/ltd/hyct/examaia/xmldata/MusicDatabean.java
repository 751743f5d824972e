/*
 * Turns an unzipped score folder into playable data. It parses the data file through
 * ZipToDataUtils, collects page images with their pixel sizes, and pairs mp3 files with known
 * player types. It then gives each beat a millisecond window and files it under its page.
 * prepareData must run first, because preparePageInfo reads the xmlDataBean, pages and fileInfos
 * it fills. Results are appended to the public lists, so calling it again adds duplicates.
 */
package ltd.hyct.examaia.xmldata;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ltd.hyct.examaia.file.ZipToDataUtils;

public class MusicDatabean  implements Serializable {
    public XmlDataBean xmlDataBean;
    public List<PageInfo> pages = new ArrayList<>();
    public List<FileInfo> fileInfos = new ArrayList<>();

    /**
     * Searches linearly on playerType, which holds the player's Name, and returns the first match
     * or null.
     */
    public FileInfo getFileByName(String name) {
        for (FileInfo fileinfo : fileInfos) {
            if (fileinfo.playerType.equals(name)) {
                return fileinfo;
            }
        }
        return null;
    }


    public void prepareData(String absUnzipPath) {
        File dir = new File(absUnzipPath);
        File dataFile = new File(dir, "Sheet.pdf.cdata");
        xmlDataBean = ZipToDataUtils.zip2data(dataFile.getAbsolutePath());

        // folders and files list the same directory; folders is used later for the mp3 scan.
        File[] folders = dir.listFiles();
        File[] files;
        files = dir.listFiles();

        List<File> pageTemps = new ArrayList<>();
        // When the directory cannot be listed, the method returns before any pages or files are
        // recorded, and beat timing is skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith("page_") && f.getName().endsWith(".png")) {
                pageTemps.add(f);
            }
        }
        for (int i = 0; i < pageTemps.size(); i++) {
            File ff = pageTemps.get(i);
            if (ff.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only the image dimensions are read; no pixel memory
                // is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(ff.getAbsolutePath(), options);
                int h = options.outHeight;
                int w = options.outWidth;
                String absolutePath = ff.getAbsolutePath();
                // The page number is taken from the name: "page_12.png" gives 12. A non-numeric
                // middle part throws NumberFormatException.
                int pageNum = Integer.parseInt(ff.getName().replaceAll("page_", "").replaceAll("\\.png", ""));
                pages.add(new PageInfo(absolutePath, w, h, pageNum));
            }
        }
        // listFiles has no fixed order, so pages are sorted by number; preparePageInfo's fallback
        // to pages.get(0) relies on this order.
        Collections.sort(pages, new Comparator<PageInfo>() {
            @Override
            public int compare(PageInfo o1, PageInfo o2) {
                return o1.pageNum - o2.pageNum;
            }
        });
        List<File> mp3s = new ArrayList<>();
        String playerType = "";
        for (File n : folders) {
            String fileName = n.getName();
            // Hidden dot-files are skipped. The names are joined into one string so that each
            // known player ID needs only one substring test.
            if (fileName.endsWith("mp3") && (!fileName.startsWith("."))) {
                mp3s.add(n);
                playerType += n.getName();
            }
        }
        List<PlayerType.PlayerInsItem> usePlayers = new ArrayList<>();
        for (PlayerType.PlayerInsItem item : PlayerType.getAllType()) {
            if (playerType.contains(item.ID)) usePlayers.add(item);
        }
        // Sorting uses PlayerInsItem's natural order, which sets the order of fileInfos and so
        // decides which file preparePageInfo reads the duration from.
        Collections.sort(usePlayers);
        // Each player takes only the first mp3 whose name contains its ID. A file whose name
        // contains several IDs can serve more than one player.
        for (PlayerType.PlayerInsItem item : usePlayers) {
            for (File f : mp3s) {
                if (f.getName().contains(item.ID)) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.path = f.getAbsolutePath();
                    fileInfo.playerImg = item.FileName;
                    fileInfo.playerType = item.Name;
                    fileInfos.add(fileInfo);
                    break;
                }
            }
        }
        preparePageInfo();
    }


    /**
     * Beats are sorted by sn, and each start is the beat time in seconds times 1000. Each end is
     * the next beat's start; for example, times 1.5 and 2.25 give 1500 to 2250. The last beat ends
     * at the first audio file's duration. fileInfos and pages must not be empty.
     */
    private void preparePageInfo() {
        Collections.sort(xmlDataBean.beats);
        int beatCount = xmlDataBean.beats.size();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String total_;
        try {
            // The retriever is released in finally, even when the data source or metadata read
            // throws.
            retriever.setDataSource(fileInfos.get(0).path);
            total_ = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Duration is reported in milliseconds as text; a null or empty value makes the last beat
        // end at 0.
        long dur = !TextUtils.isEmpty(total_) ? Long.parseLong(total_) : 0L;
        for (int i = 0; i < beatCount; i++) {
            BeatBean beatBean = xmlDataBean.beats.get(i);
            beatBean.startTime = (long) (beatBean.time * 1000);
            if (i < beatCount - 1) {
                BeatBean nextBeat = xmlDataBean.beats.get(i + 1);
                beatBean.endTime = (long) (nextBeat.time * 1000);
            } else {
                beatBean.endTime = dur;
            }
            // A beat whose page number matches no page image is filed under the lowest-numbered
            // page.
            PageInfo pageInfo = pages.get(0);
            for (PageInfo info : pages) {
                if (info.pageNum == beatBean.page) {
                    pageInfo = info;
                    break;
                }
            }
            pageInfo.beatBeans.add(beatBean);
        }
        // Beats arrive in sn order, so a page spans from its lowest-sn beat's start to its
        // highest-sn beat's end. Pages with no beats get 0 to 0.
        for (PageInfo info : pages) {
            if (info.beatBeans.size() == 0) {
                info.startTime = 0;
                info.endTime = 0;
            } else {
                info.startTime = info.beatBeans.get(0).startTime;
                info.endTime = info.beatBeans.get(info.beatBeans.size() - 1).endTime;
            }
        }
    }

    // 页面信息
    public static class PageInfo implements Serializable {
        // 页面路径
        public String path;

        // 图片是图片原始宽
        public int w = 768;
        // 图片的原始高
        public int h = 1024;

        // 该页拍子的对象
        public List<BeatBean> beatBeans = new ArrayList<>();

        // 页面页码
        public int pageNum;

        // 该页对应的起始时间戳
        public long startTime;

        // 该页对应的结束时间戳
        public long endTime;

        /**
         * This is the only constructor, so the 768 and 1024 field defaults are always replaced by
         * the measured size.
         */
        public PageInfo(String path, int w, int h,int pageNum) {
            this.path = path;
            this.w = w;
            this.h = h;
            this.pageNum = pageNum;
        }
    }

    // 乐器对象
    public static class FileInfo implements Serializable {
        // 乐器名称
        public String playerType;

        // 乐器图片
        public String playerImg;

        // 乐器图片路径
        public String path;
    }

}
