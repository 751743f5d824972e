// Stand-in for the app's backend: help requests (child/seekHelp). The app raises none itself: the
// system does, when a student's answer to a question of their paper scores below 60 (fewer than
// four stars); one request for each paper's question, for the teacher of the paper's class. Its
// detail is the student's answers to that question; the teacher replies (text or a recorded voice)
// and sets it in progress (1) or done (2); 0 is untreated.
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps help requests in the "seekHelps" table, each raised by raise when a student's answer
 * scores below LOW_SCORE and no request exists yet for that paper and question; the request's
 * teacher is the teacher of the paper's class. Both lists and the detail view insert at index 0,
 * so they come out newest first. Only the request's student or teacher may read its answers. Only
 * its teacher may reply or change its status. The untreated count is the teacher's requests whose
 * status is still 0.
 */
public class HelpApi {

    static final double LOW_SCORE = 60;

    public static class SeekHelp {
        public String id;
        public String studentId;
        public String teacherId;
        public String classId;
        public String paperId;
        public String questionId;
        public double score;
        public int status;
        public String txtContent;
        public String voiceContent;
        public String createTime;
    }

    public static List<SeekHelp> seekHelps() {
        return Store.table("seekHelps", SeekHelp.class);
    }

    static void routes() {
        Backend.post("child/seekHelp/queryListByStudent", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (SeekHelp help : seekHelps()) {
                if (help.studentId.equals(me) && help.classId.equals(req.param("classId"))) {
                    Store.User teacher = Store.user(help.teacherId);
                    list.add(0, Backend.map("seekHelpId", help.id, "teacherName", teacher.username, "teacherImgUrl", teacher.image,
                            "className", className(help.classId), "score", help.score, "txtContent", help.txtContent,
                            "voiceContent", help.voiceContent, "createTime", help.createTime, "question", question(help.questionId)));
                }
            }
            return Backend.page(list, req.intParam("page", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/seekHelp/queryListByTeacher", req -> {
            String me = req.user().id;
            List<Object> list = new ArrayList<>();
            for (SeekHelp help : seekHelps()) {
                if (help.teacherId.equals(me)) {
                    Store.User student = Store.user(help.studentId);
                    SongApi.Song song = SongApi.songById(ExerciseApi.question(help.questionId).songId);
                    list.add(0, Backend.map("seekHelpId", help.id, "status", help.status, "studentName", student.username,
                            "studentImgUrl", student.image, "className", className(help.classId), "edition", song.edition,
                            "volume", song.volume, "songName", song.song, "score", help.score, "txtContent", help.txtContent,
                            "voiceContent", help.voiceContent, "createTime", help.createTime, "question", question(help.questionId)));
                }
            }
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/seekHelp/querySeekHelpDetails", req -> {
            SeekHelp help = seekHelp(req.param("seekHelpId"));
            String me = req.user().id;
            if (!me.equals(help.studentId) && !me.equals(help.teacherId)) {
                throw Backend.fail("无权查看");
            }
            List<Object> list = new ArrayList<>();
            for (ExerciseApi.Answer answer : ExerciseApi.answers()) {
                if (answer.paperId.equals(help.paperId) && answer.questionId.equals(help.questionId)) {
                    list.add(0, Backend.map("questionCode", answer.questionCode, "score", answer.score,
                            "audioUrl", answer.audioUrl, "createTime", answer.createTime));
                }
            }
            return list;
        });
        Backend.post("child/seekHelp/addReply", req -> {
            SeekHelp help = ownHelp(req);
            help.txtContent = req.param("txtContent");
            help.voiceContent = req.param("voiceContent");
            return null;
        });
        Backend.post("child/seekHelp/updateStatus", req -> {
            ownHelp(req).status = req.intParam("status", 0);
            return null;
        });
        Backend.get("child/seekHelp/queryUntreatedNum", req -> {
            String me = req.user().id;
            int n = 0;
            for (SeekHelp help : seekHelps()) {
                n += help.teacherId.equals(me) && help.status == 0 ? 1 : 0;
            }
            return n;
        });
    }

    /** Raises a help request from a low-scoring answer, unless its paper's question has one already. */
    public static void raise(ExerciseApi.Answer answer) {
        if (answer.score >= LOW_SCORE) {
            return;
        }
        for (SeekHelp help : seekHelps()) {
            if (help.paperId.equals(answer.paperId) && help.questionId.equals(answer.questionId)) {
                return;
            }
        }
        ExerciseApi.Problem problem = ExerciseApi.problem(ExerciseApi.paper(answer.paperId).problemId);
        SeekHelp help = new SeekHelp();
        help.id = Store.newId();
        help.studentId = answer.studentId;
        help.classId = problem.classId;
        help.teacherId = TeacherClassApi.classRow(problem.classId).teacherId;
        help.paperId = answer.paperId;
        help.questionId = answer.questionId;
        help.score = answer.score;
        help.createTime = answer.createTime;
        seekHelps().add(help);
    }

    static SeekHelp seekHelp(String id) {
        for (SeekHelp help : seekHelps()) {
            if (help.id.equals(id)) {
                return help;
            }
        }
        throw Backend.fail("求助不存在");
    }

    private static SeekHelp ownHelp(Backend.Req req) {
        SeekHelp help = seekHelp(req.param("seekHelpId"));
        if (!help.teacherId.equals(req.user().id)) {
            throw Backend.fail("不是您学生的求助");
        }
        return help;
    }

    /** The class's name; null once the class is deleted. */
    private static String className(String classId) {
        for (TeacherClassApi.ClassRow row : TeacherClassApi.classes()) {
            if (row.id.equals(classId)) {
                return row.className;
            }
        }
        return null;
    }

    /** The question as the help lists read it (ResultStudentQuestionListBean.QuestionBean). */
    private static Object question(String id) {
        SongApi.Question question = ExerciseApi.question(id);
        SongApi.Song song = SongApi.songById(question.songId);
        return Backend.map("id", question.id, "songId", song.id, "song", song.song, "edition", song.edition,
                "volume", song.volume, "type", question.type, "url", Backend.fileUrl(question.file));
    }
}
