/*
 * Accepts a replacement student question list and returns a boolean result.
 */
package ltd.hyct.examaia.fragment.student.exercise;

import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;

public interface DataChangeAble {
    boolean changeData(ResultStudentQuestionListBean data);
}
