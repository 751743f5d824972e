/*
 * Wraps a title and content in an HTML span: the title is dark gray with a full-width colon and
 * the content is lighter gray. Both strings are inserted as-is.
 */
package ltd.hyct.examaia.util.common;

public class HtmlUtil {

    public static String formartHtml(String title,String content)
    {
        return  "<span>"
                +"<font color=#333333>"+title+"："+"</font>"
                +" <font color=#666666>"+content+"</font>"
                +"</span>";
    }


}
