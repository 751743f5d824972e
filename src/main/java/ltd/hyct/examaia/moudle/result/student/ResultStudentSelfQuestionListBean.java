/*
 * One question of a student's self question list, with its song, type and url. compareTo orders by
 * sort ascending, so equal sort values tie and a TreeSet would keep only one of them.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;

public class ResultStudentSelfQuestionListBean implements Serializable, Comparable<ResultStudentSelfQuestionListBean> {
    private String id;
    private String songId;
    private String song;
    private String type;
    private String url;
    /**
     * Order of the question within its type, as the server sends it.
     */
    private int sort;

    public String getId() {
        return id;
    }

    public String getSongId() {
        return songId;
    }

    public String getSong() {
        return song;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(ResultStudentSelfQuestionListBean o) {
        // Uses Integer.compare rather than subtraction, so large or negative sort values cannot
        // overflow the result.
        return Integer.compare(sort, o.sort);
    }
}
