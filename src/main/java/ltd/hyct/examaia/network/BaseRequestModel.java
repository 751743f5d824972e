/*
 * Wraps a request with a cinfo object that starts as a new, empty BaseResultInfoModel.
 */
package ltd.hyct.examaia.network;

public class BaseRequestModel {

    private BaseResultInfoModel cinfo = new BaseResultInfoModel();

    public BaseResultInfoModel getCinfo() {
        return cinfo;
    }

    public void setCinfo(BaseResultInfoModel cinfo) {
        this.cinfo = cinfo;
    }

    public class BaseResultInfoModel {

    }
}
