/*
 * App version info: an int index, a description text and a url.
 */
package ltd.hyct.examaia.moudle.result;

public class VersionInfoModel {
    private int index;
    private String desc;
    private String url;

    public int getIndex() {
        return index;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
