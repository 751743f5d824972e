/*
 * A user's profile: id, name, sex as an int code, current role as a string, image url, and whether
 * the user has VIP. isHasVip is the boolean-style getter for the field hasVip.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultUserDetailModel {
    private String id;
    private String username;
    private int sex;
    private String currentRole;
    private String image;
    private boolean hasVip;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public int getSex() {
        return sex;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public String getImage() {
        return image;
    }

    public boolean isHasVip() {
        return hasVip;
    }
}
