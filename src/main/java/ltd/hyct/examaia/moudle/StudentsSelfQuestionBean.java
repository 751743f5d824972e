/*
 * Groups a student's self-practice questions into one bean per question type, each bean holding
 * its questions sorted. prepareData clears the target list and picks types by the course type
 * string: three reading types for reading_music, six recitation types for recite. Any other course
 * type leaves the list empty. Unlike the exercise grouping, questions are not split by song.
 */
package ltd.hyct.examaia.moudle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;

public class StudentsSelfQuestionBean implements Serializable {
    private QuestionResourceEnum questionResourceEnum;
    private List<ResultStudentSelfQuestionListBean> listBeans = new ArrayList<>();

    public StudentsSelfQuestionBean(QuestionResourceEnum questionResourceEnum,
                                    List<ResultStudentSelfQuestionListBean> listBeans) {
        this.questionResourceEnum = questionResourceEnum;
        this.listBeans = listBeans;
    }

    public QuestionResourceEnum getQuestionResourceEnum() {
        return questionResourceEnum;
    }

    public void setQuestionResourceEnum(QuestionResourceEnum questionResourceEnum) {
        this.questionResourceEnum = questionResourceEnum;
    }

    public List<ResultStudentSelfQuestionListBean> getListBeans() {
        return listBeans;
    }

    public void setListBeans(List<ResultStudentSelfQuestionListBean> listBeans) {
        this.listBeans = listBeans;
    }

    /**
     * Keeps the questions whose type equals the enum's key and sorts them by their natural order.
     * A bean is added only if at least one question matched, so a type with no questions produces
     * no entry.
     */
    private static void buildBean(List<ResultStudentSelfQuestionListBean> questionListBeans,
                                  QuestionResourceEnum questionResourceEnum,
                                  List<StudentsSelfQuestionBean> targetList) {
        List<ResultStudentSelfQuestionListBean> list = new ArrayList<>();
        for (ResultStudentSelfQuestionListBean bean : questionListBeans) {
            if (questionResourceEnum.getKey().equals(bean.getType())) {
                list.add(bean);
            }
        }
        Collections.sort(list);
        if (list.size() > 0) {
            targetList.add(new StudentsSelfQuestionBean(questionResourceEnum, list));
        }
    }

    // Groups the questions by type; which types are used depends on the course type.
    public static void prepareData(List<ResultStudentSelfQuestionListBean> questionListBeans, String courseType,
                                   List<StudentsSelfQuestionBean> targetList) {
        // Clearing first means an unrecognized course type yields an empty list rather than stale
        // groups.
        targetList.clear();
        // Calling equals on the literal keeps a null courseType from throwing; null simply matches
        // neither branch.
        if ("reading_music".equals(courseType)) {
            buildBean(questionListBeans, QuestionResourceEnum.SINGING_PITCH, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.SINGING_MELODY, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.PLAYING_PITCH, targetList);
        } else if ("recite".equals(courseType)) {
            // In this branch questions of the three reading types are skipped, just as the
            // recitation types are skipped in the branch above.
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING_LEFT, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING_RIGHT, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.CLAUSE_PLAYING, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE_LEFT, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE_RIGHT, targetList);
            buildBean(questionListBeans, QuestionResourceEnum.FULL_PERFORMANCE, targetList);
        }
    }
}
