/*
 * Names the string keys for user data and for the flags that stop tips from showing again. Each
 * constant hands out its key through getKey().
 */
package ltd.hyct.examaia.enums;

public enum SPEnum {
    USER_NAME("USER_NAME"),
    AUTHORIZATION("AUTHORIZATION"),
    USER_ID("USER_ID"),
    /**
     * Its key string differs from the constant name, so callers must use getKey() rather than
     * name().
     */
    HAS_OPENED("HAS_OPENED_0829"),
    USER_SEX("USER_SEX"),
    USER_PHONE("USER_PHONE"),
    USER_PWD("USER_PWD"),
    USER_ROLE("USER_ROLE"),
    USER_HEAD("USER_HEAD"),
    USER_VIP("USER_VIP"),
    FIRST_OPEN_AGREE("FIRST_OPEN_AGREE"),
    Student_no_more_show_get_test_time_tip("Student_no_more_show_get_test_time_tip"),//获取考试时间tip
    Student_no_more_show_put_on_headphones("Student_no_more_show_put_on_headphones"),//戴上耳机提示
    Student_no_more_show_mic_tip("Student_no_more_show_mic_tip"),//请打开麦克风提示
    Student_no_more_show_help_tip("Student_no_more_show_help_tip"),//测试帮助提示
    QUESTION_EARPHONE_NOTICE("QUESTION_EARPHONE_NOTICE");//答题界面 戴上耳麦提示

    private String key;

    SPEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
