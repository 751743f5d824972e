/*
 * Groups a flat list of student exercise questions into one bean per song and question type, each
 * bean holding that group's questions in sorted order. prepareData stamps each question with its
 * input position and collects the distinct song ids in first-seen order. It then calls buildBean
 * for nine types per song in a fixed sequence, so the output runs song by song and, within a song,
 * in that type order. done reports whether every question in a group has reached its required
 * count.
 */
package ltd.hyct.examaia.moudle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;

public class StudentsExeQuestionBean implements Serializable {
    private QuestionResourceEnum questionResourceEnum;
    private List<ResultStudentQuestionListBean> listBeans = new ArrayList<>();
    public boolean alpha;

    public StudentsExeQuestionBean(QuestionResourceEnum questionResourceEnum,
                                   List<ResultStudentQuestionListBean> listBeans) {
        this.questionResourceEnum = questionResourceEnum;
        this.listBeans = listBeans;
    }

    public QuestionResourceEnum getQuestionResourceEnum() {
        return questionResourceEnum;
    }

    public void setQuestionResourceEnum(QuestionResourceEnum questionResourceEnum) {
        this.questionResourceEnum = questionResourceEnum;
    }

    public List<ResultStudentQuestionListBean> getListBeans() {
        return listBeans;
    }

    public void setListBeans(List<ResultStudentQuestionListBean> listBeans) {
        this.listBeans = listBeans;
    }

    /**
     * Returns false as soon as any question's completed count is below its required times. An
     * empty list returns true. E.g. completedNum 2 with times 3 makes the group not done.
     */
    public boolean done() {
        for (ResultStudentQuestionListBean bean : this.listBeans) {
            if (bean.getCompletedNum() < bean.getTimes()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the questions whose type equals the enum's key and whose song id equals songId,
     * then sorts them by their natural order. A bean is appended only when at least one question
     * matched, so empty groups never appear in targetList.
     */
    private static void buildBean(List<ResultStudentQuestionListBean> questionListBeans,
                                  QuestionResourceEnum questionResourceEnum, List<StudentsExeQuestionBean> targetList,
                                  String songId) {
        List<ResultStudentQuestionListBean> list = new ArrayList<>();
        for (ResultStudentQuestionListBean bean : questionListBeans) {
            if (questionResourceEnum.getKey().equals(bean.getQuestion().getType())
                    && bean.getQuestion().getSongId().equals(songId)) {
                list.add(bean);
            }
        }
        Collections.sort(list);
        if (list.size() > 0) {
            targetList.add(new StudentsExeQuestionBean(questionResourceEnum, list));
        }
    }

    // Groups the questions by song, then by question type in a fixed order.
    public static void prepareData(List<ResultStudentQuestionListBean> questionListBeans,
                                   List<StudentsExeQuestionBean> targetList) {
        // Each question's sort field receives its index in the input list, and this happens before
        // buildBean sorts any group.
        for (int i = 0; i < questionListBeans.size(); i++) {
            questionListBeans.get(i).sort = i;
        }
        // Clearing first makes a repeated call replace the earlier groups rather than append to
        // them.
        targetList.clear();
        // contains keeps the song ids unique in first-seen order; e.g. songs A, B, A yield [A, B].
        List<String> songIds = new ArrayList<>();
        for (ResultStudentQuestionListBean bean : questionListBeans) {
            if (!songIds.contains(bean.getQuestion().getSongId())) {
                songIds.add(bean.getQuestion().getSongId());
            }
        }
        // A question whose type matches none of these nine keys ends up in no group.
        for (String songId : songIds) {
            buildBean(questionListBeans, QuestionResourceEnum.SINGING_PITCH, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.SINGING_MELODY, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.PLAYING_PITCH, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING_LEFT, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING_RIGHT, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE_LEFT, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE_RIGHT, targetList, songId);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE, targetList, songId);
        }

    }


}
