// Stand-in for the app's backend: back class (redo assignments, child/anewProblem). In a class hour the
// teacher records a student playing a song, has it scored and assigns it again with a comment; each
// such answer is a row. A record is one class hour's answers for a student, listed by month; the
// newest record's songs are what the teacher starts the next back class from.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackClassApi {

    /** One scored answer of a student's song in a class hour; score in percent as the app sends it. */
    public static class AnewProblem {
        public String id;
        public String classId;
        public String classHourId;
        public String studentId;
        public String songId;
        public String audioUrl;
        public double score;
        public String txtContent;
        public String voiceContent;
        public String createTime;
    }

    public static List<AnewProblem> anewProblems() {
        return Store.table("anewProblems", AnewProblem.class);
    }

    static void routes() {
        Backend.post("child/anewProblem/addAnewProblem", req -> {
            TeacherClassApi.ClassRow row = TeacherClassApi.classRow(req.param("classId"));
            if (!row.teacherId.equals(req.user().id)) {
                throw Backend.fail("不是您的班级");
            }
            if (TeacherClassApi.member(row.id, req.param("studentId")) == null) {
                throw Backend.fail("该学生不在班级中");
            }
            if (TeacherClassApi.classHours().stream().noneMatch(h -> h.id.equals(req.param("classHourId")) && h.classId.equals(row.id))) {
                throw Backend.fail("课程不存在");
            }
            if (SongApi.songById(String.valueOf(req.param("songId"))) == null) {
                throw Backend.fail("曲目不存在");
            }
            if (req.param("audioUrl") == null || req.param("audioUrl").isEmpty()) {
                throw Backend.fail("没有录音");
            }
            AnewProblem p = new AnewProblem();
            p.id = Store.newId();
            p.classId = row.id;
            p.classHourId = req.param("classHourId");
            p.studentId = req.param("studentId");
            p.songId = req.param("songId");
            p.audioUrl = req.param("audioUrl");
            p.score = Double.parseDouble(req.param("score"));
            p.txtContent = req.param("txtContent");
            p.voiceContent = req.param("voiceContent");
            p.createTime = Backend.now();
            anewProblems().add(p);
            return p.id;
        });
        Backend.post("child/anewProblem/queryAnewProblemRecordNewest", req -> {
            Map<String, List<AnewProblem>> records = records(req, "");
            List<Object> songs = new ArrayList<>();
            if (!records.isEmpty()) {
                List<List<AnewProblem>> all = new ArrayList<>(records.values());
                for (AnewProblem p : distinctSongs(all.get(all.size() - 1))) {
                    songs.add(SongApi.song(SongApi.songById(p.songId)));
                }
            }
            return songs;
        });
        Backend.post("child/anewProblem/queryAnewProblemRecordTeacherList", req -> {
            List<Object> list = new ArrayList<>();
            for (List<AnewProblem> record : records(req, req.param("dateStr")).values()) {
                List<Object> songs = new ArrayList<>();
                List<Object> vos = new ArrayList<>();
                for (AnewProblem p : distinctSongs(record)) {
                    SongApi.Song song = SongApi.songById(p.songId);
                    songs.add(SongApi.song(song));
                    vos.add(Backend.map("edition", song.edition, "songId", song.id, "songName", song.song, "volume", song.volume));
                }
                list.add(0, Backend.map("classHourId", record.get(0).classHourId, "createTime", record.get(0).createTime,
                        "anSongs", songs, "anewProblemRecordVos", vos));
            }
            return Backend.page(list, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
        });
        Backend.post("child/anewProblem/queryAnewProblemSongAnswerList", req -> {
            List<Object> list = new ArrayList<>();
            for (AnewProblem p : records(req, "").getOrDefault(req.param("classHourId"), new ArrayList<>())) {
                if (p.songId.equals(req.param("songId"))) {
                    list.add(Backend.map("score", p.score, "audioUrl", p.audioUrl, "txtContent", p.txtContent,
                            "voiceContent", p.voiceContent, "createTime", p.createTime));
                }
            }
            return list;
        });
    }

    /**
     * The student's answers in the class by class hour, oldest first, from the class hours whose first
     * answer's time starts with month; only the class's teacher and the student may ask.
     */
    private static Map<String, List<AnewProblem>> records(Backend.Req req, String month) {
        TeacherClassApi.ClassRow row = TeacherClassApi.classRow(req.param("classId"));
        String studentId = String.valueOf(req.param("studentId"));
        String me = req.user().id;
        if (!me.equals(row.teacherId) && !me.equals(studentId)) {
            throw Backend.fail("无权查看");
        }
        Map<String, List<AnewProblem>> records = new LinkedHashMap<>();
        for (AnewProblem p : anewProblems()) {
            if (p.classId.equals(row.id) && p.studentId.equals(studentId)) {
                records.computeIfAbsent(p.classHourId, k -> new ArrayList<>()).add(p);
            }
        }
        records.values().removeIf(record -> !record.get(0).createTime.startsWith(String.valueOf(month)));
        return records;
    }

    /** The record's answers, one for each song, in the order the songs were first answered. */
    private static List<AnewProblem> distinctSongs(List<AnewProblem> record) {
        Map<String, AnewProblem> songs = new LinkedHashMap<>();
        for (AnewProblem p : record) {
            songs.putIfAbsent(p.songId, p);
        }
        return new ArrayList<>(songs.values());
    }
}
