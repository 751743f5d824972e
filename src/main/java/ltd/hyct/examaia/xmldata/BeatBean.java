/*
 * Holds one beat's rectangle on a score page, read from a plist dictionary, together with its
 * timing. fromNsObject fills the position, size, page and sequence fields. It also fills speed and
 * time when those keys are present. startTime and endTime are left at 0 here and are filled in
 * later by MusicDatabean. compareTo orders beats by ascending sn.
 */
package ltd.hyct.examaia.xmldata;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.Serializable;

public class BeatBean implements Serializable, Comparable<BeatBean> {

    /**
     * height : 64
     * page : 1
     * sn : 1
     * width : 23
     * x : 968
     * y : 177
     */
    // 拍子突入时间
    public double time;

    // 拍子突入速度
    public double speed;

    public int height;
    public int page;
    public int sn;
    public int width;
    public int x;
    public int y;

    // 该拍子应在的起始点时间
    public long startTime;

    // 该拍子应在的结束时间
    public long endTime;



    /**
     * The object must be an NSDictionary, or the cast throws ClassCastException. The six integer
     * keys must all be present, because each value is unboxed straight away. speed and time are
     * optional: they are stored as text, parsed as doubles, and stay 0.0 when absent. Only time is
     * trimmed before parsing.
     */
    public static BeatBean fromNsObject(final NSObject object) {
        NSDictionary nsdict = (NSDictionary) object;
        BeatBean test = new BeatBean();

        final NSObject obj_height = nsdict.get("height");
        test.height = obj_height.toJavaObject(Integer.class);

        final NSObject obj_page = nsdict.get("page");
        test.page = obj_page.toJavaObject(Integer.class);

        final NSObject obj_sn = nsdict.get("sn");
        test.sn = obj_sn.toJavaObject(Integer.class);

        final NSObject obj_width = nsdict.get("width");
        test.width = obj_width.toJavaObject(Integer.class);

        final NSObject obj_x = nsdict.get("x");
        test.x = obj_x.toJavaObject(Integer.class);

        final NSObject obj_y = nsdict.get("y");
        test.y = obj_y.toJavaObject(Integer.class);

        final NSObject time = nsdict.get("speed");
        if (time != null) {
            test.speed = Double.parseDouble(time.toJavaObject(String.class));
        }

        final NSObject dtime = nsdict.get("time");
        if (dtime != null) {
            test.time = Double.parseDouble(dtime.toJavaObject(String.class).trim());
        }

        return test;
    }

    @Override
    public int compareTo(BeatBean o) {
        // Gives ascending sn order through subtraction, so sn 3 compared with sn 5 returns -2.
        return sn - o.sn;
    }
}
