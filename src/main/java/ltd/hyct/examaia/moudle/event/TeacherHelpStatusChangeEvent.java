/*
 * Holds a help id, an integer status, a text and an audio value given to the constructor. Each
 * value can be read or replaced through its getter and setter.
 */
package ltd.hyct.examaia.moudle.event;

public class TeacherHelpStatusChangeEvent {
    private String helpId;
    /**
     * Stored exactly as passed, with no range check.
     */
    private int status;

    private String txt;
    private String audio;


    /**
     * All four values are stored as given, with no null check.
     */
    public TeacherHelpStatusChangeEvent(String helpId, int status,String txt,String audio) {
        this.helpId = helpId;
        this.status = status;
        this.txt=txt;
        this.audio=audio;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getHelpId() {
        return helpId;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
