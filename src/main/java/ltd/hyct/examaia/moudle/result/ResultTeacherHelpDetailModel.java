package ltd.hyct.examaia.moudle.result;

/**
 * A help request's detail is the list of the student's answers to its question, each as an answer's
 * detail.
 */
public class ResultTeacherHelpDetailModel extends ResultQuestionAnswerDetailModel {
}
