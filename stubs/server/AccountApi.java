// Stand-in for the app's backend: accounts. Sign in, user detail, register, SMS codes (the
// stand-in for the SMS gateway logs each code to stdout), password reset, role choice, file
// upload and the user's portrait.
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AccountApi {

    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Random random = new Random();

    static void routes() {
        Backend.post("user/login", AccountApi::login);
        Backend.get("user/detail", req -> detail(req.user()));
        Backend.get("sms", AccountApi::sendSms);
        Backend.get("sms/verify", req -> {
            checkCode(req.param("phoneNum"), req.param("checkCode"));
            return null;
        });
        Backend.post("user/register", AccountApi::register);
        Backend.put("user/pwd", AccountApi::resetPassword);
        Backend.post("user/complete", AccountApi::complete);
        Backend.post("child/file/upload", req -> {
            req.user();
            return upload(req);
        });
        Backend.put("user/image", req -> {
            Store.User user = req.user();
            user.image = upload(req);
            return user.image;
        });
    }

    /** The last code sent to this phone, as the SMS gateway would have delivered it. */
    public static synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The token for the phone (sent as username) and password. */
    static Object login(Backend.Req req) {
        Store.User user = Store.userByPhone(req.param("username"));
        if (user == null || !user.password.equals(req.param("password"))) {
            throw Backend.fail("用户名或密码错误");
        }
        return Store.newToken(user);
    }

    static Object detail(Store.User user) {
        return Backend.map("id", user.id, "username", user.username, "sex", user.sex,
                "currentRole", user.currentRole, "image", user.image, "hasVip", user.hasVip);
    }

    static synchronized Object sendSms(Backend.Req req) {
        String phone = req.param("phoneNum");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[sms] " + phone + " 验证码 " + code);
        return null;
    }

    static synchronized void checkCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw Backend.fail("验证码错误");
        }
    }

    static Object register(Backend.Req req) {
        String phone = req.param("phoneNum");
        checkCode(phone, req.param("checkCode"));
        if (Store.userByPhone(phone) != null) {
            throw Backend.fail("该手机号已注册");
        }
        Store.User user = new Store.User();
        user.id = Store.newId();
        user.phone = phone;
        user.password = req.param("password");
        Store.users().add(user);
        smsCodes.remove(phone);
        return null;
    }

    static Object resetPassword(Backend.Req req) {
        String phone = req.param("phoneNum");
        checkCode(phone, req.param("checkCode"));
        Store.User user = Store.userByPhone(phone);
        if (user == null) {
            throw Backend.fail("该手机号未注册");
        }
        user.password = req.param("password");
        smsCodes.remove(phone);
        return null;
    }

    /** Stores the role, sex and real name chosen on ChooseRoleFragment. */
    static Object complete(Backend.Req req) {
        Store.User user = req.user();
        user.currentRole = req.param("currentRole");
        user.sex = req.intParam("sex", user.sex);
        user.username = req.param("username");
        return null;
    }

    /** Keeps the request's file and returns the url it is served at. */
    static String upload(Backend.Req req) {
        Backend.Part part = req.file();
        return Backend.fileUrl(Store.saveFile(part.fileName, part.bytes));
    }
}
