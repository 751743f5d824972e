// Stand-in for the app's backend: the exercises a teacher sends. A sent exercise (a problem) of
// some days and songs becomes, for the student it is sent to, one paper a day, each holding the
// songs' questions of the kinds the question lists group, to answer once each. Answers are kept
// against the paper's questions, with the teacher's comment on each. The student's side reads and
// adds through problemsOf, papersOf, questionsOf and answer.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExerciseApi {

    /** The question kinds a paper holds: those both the student's and the teacher's question lists group. */
    static final List<String> TYPES = Arrays.asList("SINGING_PITCH", "SINGING_MELODY", "PLAYING_PITCH",
            "CLAUSE_PLAYING_LEFT", "CLAUSE_PLAYING_RIGHT", "CLAUSE_PLAYING", "FULL_PERFORMANCE");

    /** A song of an exercise, as RequestTeacherSendExer sends it. */
    public static class SongMos {
        public String edition;
        public String songId;
        public String songName;
        public String volume;
    }

    /** An exercise sent to a student of a class (the fields of RequestTeacherSendExer, with its id and time). */
    public static class Problem {
        public String id;
        public String classId;
        public String studentId;
        public int days;
        public String voiceUrl;
        public String problemBeginTime;
        public List<SongMos> songMos = new ArrayList<>();
    }

    /** A day's paper of a problem, numbered from 1. */
    public static class Paper {
        public String id;
        public String problemId;
        public int paperNum;
    }

    /** A song question (SongApi.Question) on a paper, to answer times times, with the teacher's comment. */
    public static class PaperQuestion {
        public String paperId;
        public String questionId;
        public int times;
        public String textContent;
        public String voiceContent;
    }

    /** A student's answer to a question of their paper. */
    public static class Answer {
        public String id;
        public String paperId;
        public String questionId;
        public String studentId;
        public String questionCode;
        public double score;
        public String audioUrl;
        public String createTime;
    }

    public static List<Problem> problems() {
        return Store.table("problems", Problem.class);
    }

    public static List<Paper> papers() {
        return Store.table("papers", Paper.class);
    }

    public static List<PaperQuestion> paperQuestions() {
        return Store.table("paperQuestions", PaperQuestion.class);
    }

    public static List<Answer> answers() {
        return Store.table("paperAnswers", Answer.class);
    }

    static void routes() {
        Backend.post("child/problem/send/addSong", ExerciseApi::send);
        Backend.post("child/problem/record/queryProblemList", req -> {
            req.user();
            List<Object> list = new ArrayList<>();
            for (Problem problem : problemsOf(req.param("classId"), req.param("studentId"))) {
                if (problem.problemBeginTime.startsWith(String.valueOf(req.param("dateStr")))) {
                    List<Object> papers = new ArrayList<>();
                    for (Paper paper : papersOf(problem.id)) {
                        papers.add(Backend.map("paperId", paper.id, "problemId", problem.id));
                    }
                    list.add(Backend.map("problemId", problem.id, "days", problem.days, "problemBeginTime", problem.problemBeginTime,
                            "voiceUrl", problem.voiceUrl, "songs", problem.songMos, "papers", papers));
                }
            }
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/problem/paper/question/queryPaperQuestionTeacherList", req -> {
            TeacherClassApi.ownClass(req, problem(paper(req.param("paperId")).problemId).classId);
            return questionsOf(req.param("paperId"));
        });
        Backend.post("child/problem/paper/answer/queryPaperQuestionAnswerRecordList", req -> {
            req.user();
            List<Object> list = new ArrayList<>();
            for (Answer answer : answers()) {
                if (answer.paperId.equals(req.param("paperId")) && answer.questionId.equals(req.param("questionId"))) {
                    list.add(Backend.map("questionCode", answer.questionCode, "score", answer.score,
                            "audioUrl", answer.audioUrl, "createTime", answer.createTime));
                }
            }
            Collections.reverse(list);
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/problem/paper/question/addPaperQuectionContent", req -> {
            TeacherClassApi.ownClass(req, problem(paper(req.param("paperId")).problemId).classId);
            PaperQuestion question = paperQuestion(req.param("paperId"), req.param("questionId"));
            question.textContent = req.param("txtContent");
            question.voiceContent = req.param("voiceContent");
            return null;
        });
    }

    /** Keeps the exercise and gives the student a paper a day with the songs' questions. */
    static Object send(Backend.Req req) {
        Problem problem = req.body(Problem.class);
        TeacherClassApi.ownClass(req, problem.classId);
        if (TeacherClassApi.member(problem.classId, problem.studentId) == null) {
            throw Backend.fail("该学生不在班级中");
        }
        if (problem.songMos == null || problem.songMos.isEmpty()) {
            throw Backend.fail("还没有选择曲目呢");
        }
        for (SongMos song : problem.songMos) {
            if (SongApi.songById(song.songId) == null) {
                throw Backend.fail("曲目不存在");
            }
        }
        problem.id = Store.newId();
        problem.problemBeginTime = Backend.now();
        problems().add(problem);
        for (int day = 1; day <= problem.days; day++) {
            Paper paper = new Paper();
            paper.id = Store.newId();
            paper.problemId = problem.id;
            paper.paperNum = day;
            papers().add(paper);
            for (SongMos song : problem.songMos) {
                for (SongApi.Question question : SongApi.questions()) {
                    if (question.songId.equals(song.songId) && TYPES.contains(question.type)) {
                        PaperQuestion on = new PaperQuestion();
                        on.paperId = paper.id;
                        on.questionId = question.id;
                        on.times = 1;
                        paperQuestions().add(on);
                    }
                }
            }
        }
        return null;
    }

    /** The student's exercises in the class, newest first. */
    public static List<Problem> problemsOf(String classId, String studentId) {
        List<Problem> list = new ArrayList<>();
        for (Problem problem : problems()) {
            if (problem.classId.equals(classId) && problem.studentId.equals(studentId)) {
                list.add(0, problem);
            }
        }
        return list;
    }

    /** The problem's papers, by day. */
    public static List<Paper> papersOf(String problemId) {
        List<Paper> list = new ArrayList<>();
        for (Paper paper : papers()) {
            if (paper.problemId.equals(problemId)) {
                list.add(paper);
            }
        }
        return list;
    }

    /** The paper's questions as the question lists read them (ResultStudentQuestionListBean), with the answers so far. */
    public static List<Map<String, Object>> questionsOf(String paperId) {
        Paper paper = paper(paperId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (PaperQuestion on : paperQuestions()) {
            if (on.paperId.equals(paper.id)) {
                SongApi.Question question = question(on.questionId);
                SongApi.Song song = SongApi.songById(question.songId);
                int completed = 0;
                double max = 0;
                for (Answer answer : answers()) {
                    if (answer.paperId.equals(paper.id) && answer.questionId.equals(question.id)) {
                        completed++;
                        max = Math.max(max, answer.score);
                    }
                }
                list.add(Backend.map("questionId", question.id, "paperId", paper.id, "paperNum", paper.paperNum,
                        "questionCode", question.type, "textContent", on.textContent, "times", on.times,
                        "completedNum", completed, "maxAnswerScore", max,
                        "question", Backend.map("id", question.id, "songId", song.id, "song", song.song, "edition", song.edition,
                                "volume", song.volume, "type", question.type, "url", Backend.fileUrl(question.file),
                                "videoUrl", SongApi.song(song).get("videoUrl"))));
            }
        }
        return list;
    }

    /** Keeps a student's answer to a question of their paper. */
    public static Answer answer(String studentId, String paperId, String questionId, double score, String audioUrl) {
        Paper paper = paper(paperId);
        if (!problem(paper.problemId).studentId.equals(studentId)) {
            throw Backend.fail("不是您的作业");
        }
        Answer answer = new Answer();
        answer.id = Store.newId();
        answer.paperId = paper.id;
        answer.questionId = paperQuestion(paper.id, questionId).questionId;
        answer.studentId = studentId;
        answer.questionCode = question(questionId).type;
        answer.score = score;
        answer.audioUrl = audioUrl;
        answer.createTime = Backend.now();
        answers().add(answer);
        HelpApi.raise(answer);
        return answer;
    }

    public static Problem problem(String id) {
        for (Problem problem : problems()) {
            if (problem.id.equals(id)) {
                return problem;
            }
        }
        throw Backend.fail("作业不存在");
    }

    public static Paper paper(String id) {
        for (Paper paper : papers()) {
            if (paper.id.equals(id)) {
                return paper;
            }
        }
        throw Backend.fail("作业不存在");
    }

    public static PaperQuestion paperQuestion(String paperId, String questionId) {
        for (PaperQuestion on : paperQuestions()) {
            if (on.paperId.equals(paperId) && on.questionId.equals(questionId)) {
                return on;
            }
        }
        throw Backend.fail("题目不存在");
    }

    static SongApi.Question question(String id) {
        for (SongApi.Question question : SongApi.questions()) {
            if (question.id.equals(id)) {
                return question;
            }
        }
        throw Backend.fail("题目不存在");
    }
}
