/*
 * Holds one unread private-message count, which stays zero until setMessageNum is called.
 */
package ltd.hyct.examaia.moudle.result;

/**
 * Title: 私信未读个数
 */
public class MessageNumBean {

    /**
     * 私信未读个数
     */
    private int messageNum;

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }
}
