/*
 * Parses a property-list file into an XmlDataBean, converting each entry of its two arrays through
 * BeatBean and PrecountBean.
 */
package ltd.hyct.examaia.file;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;

import ltd.hyct.examaia.xmldata.BeatBean;
import ltd.hyct.examaia.xmldata.PrecountBean;
import ltd.hyct.examaia.xmldata.XmlDataBean;

/**
 * 读取曲目目录中的 Sheet.pdf.cdata：一个 plist 字典，"beats" 为拍子字典数组，"precount" 为预备拍字典数组
 */
public class ZipToDataUtils {

    /**
     * 读取失败时打印异常，返回已读到的部分
     */
    public static XmlDataBean zip2data(String path) {
        XmlDataBean bean = new XmlDataBean();
        try {
            NSDictionary root = (NSDictionary) PropertyListParser.parse(new File(path));
            NSArray beats = (NSArray) root.get("beats");
            // A missing key leaves that list empty.
            if (beats != null) {
                for (NSObject beat : beats.getArray()) {
                    bean.beats.add(BeatBean.fromNsObject(beat));
                }
            }
            NSArray precounts = (NSArray) root.get("precount");
            if (precounts != null) {
                for (NSObject precount : precounts.getArray()) {
                    bean.precountBeans.add(PrecountBean.fromNsObject(precount));
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure, such as a root that is not a dictionary, ends the
            // reading; entries added before it stay in the returned bean.
            e.printStackTrace();
        }
        return bean;
    }
}
