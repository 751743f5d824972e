/*
 * Common response envelope: an int code, a message, and data left as Object for the caller to
 * convert.
 */
package ltd.hyct.examaia.network;

public class BaseResultModel {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
