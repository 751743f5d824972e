/*
 * Event types for MyEvent; the numbers do not follow declaration order and are read only by
 * toString.
 */
package ltd.hyct.examaia.core;

import java.io.Serializable;

public enum EventTag implements Serializable{
    NoEvent(1),
    EventSomething(2),
    EventStudentPlayClick(3),
    EventStudentWechatPaySuccess(11),
    EventStudentWechatPayFail(12),
    EventStudentRefreshPagerList(4),
    ;

    private int value;

    EventTag(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "EventTag{" +
                "value=" + value +
                '}';
    }
}
