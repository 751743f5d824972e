package ltd.hyct.examaia.xmldata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed sheet data: beat boxes, page config and count-in entries. MusicDatabean sorts the beats
 * list in place by sn when preparing pages, so after that it is in sn order rather than read
 * order.
 */
public class XmlDataBean implements Serializable {

    /**
     * beats : [{
     *   "height" : 64,
     *   "page" : 1,
     *   "sn" : 1,
     *   "width" : 23,
     *   "x" : 968,
     *   "y" : 177
     * }, {
     *   "height" : 64,
     *   "page" : 1,
     *   "sn" : 2,
     *   "width" : 30,
     *   "x" : 1322,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 3,
     *   "width" : 23,
     *   "x" : 1680,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 4,
     *   "width" : 30,
     *   "x" : 2031,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 5,
     *   "width" : 23,
     *   "x" : 2361,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 6,
     *   "width" : 31,
     *   "x" : 2707,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 7,
     *   "width" : 23,
     *   "x" : 3099,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 8,
     *   "width" : 30,
     *   "x" : 3391,
     *   "y" : 177
     * }, {
     *   "height" : 65,
     *   "page" : 1,
     *   "sn" : 9,
     *   "width" : 23,
     *   "x" : 3752,
     *   "y" : 177
     * }]
     */
    public List<BeatBean> beats = new ArrayList<>();

    /**
     * Created non-null so readers never need a null check, even if no config was filled in.
     */
    public ConfigBean configBean = new ConfigBean();

    //前段铺垫时间，用于拍子响的时间
    public ArrayList<PrecountBean> precountBeans  = new ArrayList<>();

}
