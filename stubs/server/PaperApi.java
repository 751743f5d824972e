// Stand-in for the app's backend: the student's side of the exercises a teacher sent, which
// ExerciseApi keeps. The student's newest exercise in a class with how much of each day's paper is
// done, a paper's questions, the notes of a pitch question shared out over the exercise's days,
// and an answer submitted to a question of the paper.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaperApi {

    static void routes() {
        Backend.post("child/problem/record/queryProblemRecordNewest", PaperApi::newest);
        Backend.post("child/problem/paper/question/queryPaperQuestionStudentList", req -> {
            own(req.user(), req.param("paperId"));
            return ExerciseApi.questionsOf(req.param("paperId"));
        });
        Backend.get("book/pager/questions", PaperApi::notes);
        Backend.post("child/problem/paper/answer/submit", req -> {
            String score = req.param("score");
            ExerciseApi.answer(req.user().id, req.param("paperId"), req.param("questionId"),
                    score == null ? -1 : Double.parseDouble(score), req.param("audioUrl"));
            return null;
        });
    }

    /** The signed-in student's newest exercise in the class, a paper a day with its questions done (answered their times) of all; none if there is no exercise. */
    static Object newest(Backend.Req req) {
        List<ExerciseApi.Problem> problems = ExerciseApi.problemsOf(req.param("classId"), req.user().id);
        if (problems.isEmpty()) {
            return null;
        }
        ExerciseApi.Problem problem = problems.get(0);
        List<Object> papers = new ArrayList<>();
        for (ExerciseApi.Paper paper : ExerciseApi.papersOf(problem.id)) {
            List<Map<String, Object>> questions = ExerciseApi.questionsOf(paper.id);
            int done = 0;
            for (Map<String, Object> question : questions) {
                done += (int) question.get("completedNum") >= (int) question.get("times") ? 1 : 0;
            }
            papers.add(Backend.map("paperId", paper.id, "problemId", problem.id, "completedNum", done, "totalNum", questions.size()));
        }
        return Backend.map("problemId", problem.id, "days", problem.days, "problemBeginTime", problem.problemBeginTime,
                "voiceUrl", problem.voiceUrl, "papers", papers);
    }

    /**
     * The notes of the song's question of that kind (resourceType) for one day of totalDay: the
     * notes shared out in equal runs, a day's run going on from the start when the notes run out.
     */
    @SuppressWarnings("unchecked")
    static Object notes(Backend.Req req) throws IOException {
        req.user();
        for (SongApi.Question question : SongApi.questions()) {
            if (question.songId.equals(req.param("songId")) && question.type.equals(req.param("resourceType"))) {
                List<Object> notes = Backend.GSON.fromJson(new String(Store.file(question.file), StandardCharsets.UTF_8), List.class);
                int days = Math.max(1, req.intParam("totalDay", 1));
                int run = (notes.size() + days - 1) / days;
                int from = (req.intParam("day", 1) - 1) * run;
                List<Object> day = new ArrayList<>();
                for (int i = 0; i < run; i++) {
                    day.add(notes.get(Math.floorMod(from + i, notes.size())));
                }
                return day;
            }
        }
        throw Backend.fail("题目不存在");
    }

    private static void own(Store.User student, String paperId) {
        if (!ExerciseApi.problem(ExerciseApi.paper(paperId).problemId).studentId.equals(student.id)) {
            throw Backend.fail("不是您的作业");
        }
    }
}
