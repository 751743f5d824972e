/*
 * Describes one note by clef, pitch and alter. It builds an image file name from those three
 * values and scores an answered pitch into the public score field.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;

public class ResultStudentJsonBean implements Serializable {
    private int Alter;
    private int Pitch;
    private String Clef;
    public int score;

    /**
     * For clef "G", pitch 5 and alter -1, this gives G_5_-1.png; a null clef gives null_5_-1.png.
     */
    public String getFileName() {
        return getClef() + "_" + getPitch() + "_" + getAlter() + ".png";
    }

    public int getAlter() {
        return Alter;
    }

    public void setAlter(int alter) {
        Alter = alter;
    }

    public int getPitch() {
        return Pitch;
    }

    public void setPitch(int pitch) {
        Pitch = pitch;
    }

    public String getClef() {
        return Clef;
    }

    public void setClef(String clef) {
        Clef = clef;
    }

    /**
     * With d as the pitch distance, d of 0 gives 100, 1 gives 80, 3 gives 60 and 6 gives 30. From
     * d of 7 the formula drops below 25, and the floor holds the score at 25.
     */
    public void computeScore(int answerPitch) {
        if (Math.abs(answerPitch - getPitch()) == 0) {
            score = 100;
        } else if (Math.abs(answerPitch - getPitch()) == 1) {
            score = 80;
        } else {
            score = 90 - Math.abs(answerPitch - getPitch()) * 10;
        }
        if (score < 25) {
            score = 25;
        }

    }
}
