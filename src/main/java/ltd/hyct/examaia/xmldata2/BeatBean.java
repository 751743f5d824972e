/*
 * A note's box on a page image, in double coordinates, with its page, note id and a time.
 * Instances sort by ascending id.
 */
package ltd.hyct.examaia.xmldata2;

import java.io.Serializable;

public class BeatBean implements Serializable, Comparable<BeatBean> {

    public double x;
    public double y;
    public double w;
    public double h;
    public int page;
    public int id;          //note 的Id
    /**
     * Stays 0 until XmlDateMine copies the note and sets the event time.
     */
    public int time = 0;

    public BeatBean(double x, double y, double w, double h, int id, int page) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.id = id;
        this.page = page;

    }


    @Override
    public int compareTo(BeatBean o) {
        // Subtraction gives ascending id order: id 7 compared with id 4 returns 3.
        return id - o.id;
    }
}
