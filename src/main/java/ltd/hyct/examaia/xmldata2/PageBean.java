/*
 * One page image with its beats, pixel size and start/end times. The constructor sets only the
 * number and path; the parser fills the rest.
 */
package ltd.hyct.examaia.xmldata2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageBean implements Serializable {
    public List<BeatBean> beatBeans = new ArrayList<>();
    public int pageNumber;
    public String pagePath;
    public int w,h;                 //图片原始像素
    public long start;
    public long end;

    public PageBean(int pageNumber, String pagePath) {
        this.pageNumber = pageNumber;
        this.pagePath = pagePath;
    }
}
