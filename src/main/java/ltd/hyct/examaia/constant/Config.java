/*
 * Holds app-wide constants. ROOT_URL and ROOT_PIC_URL are not final, so other code may reassign
 * them at run time; every other field is a compile-time constant.
 */
package ltd.hyct.examaia.constant;

public class Config {
    public static final String APP_CLIENT_ID = "APP_PianoPreEdu";
    public static String ROOT_URL = "http://203.0.113.10/child/";
    public static String ROOT_PIC_URL = "";
    public static final String SharedPreferences_URL = "ai_broadcast";
    /**
     * Action-type tags; the trailing comments mark joining a live broadcast and taking a class.
     */
    public static final String ACTION_TYPE_join_class = "AC_join_class";                      //加入直播
    public static final String ACTION_TYPE_take_class = "AC_take_class";                      //上课

    //微信appid

    public static final String WXAPPID = "YOUR_WX_APP_ID";
    public static final Boolean DEBUG = false;
    public static final String AUTHORIZATION = "Authorization";

}
