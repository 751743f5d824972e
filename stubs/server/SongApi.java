// Stand-in for the app's backend: books and songs. Book types (the books of each edition with
// their volumes), the song search, a song's questions and the song resources (zips of score
// pages, sheet data and mp3s, and pitch lists) seeded under data/files/ and served at /files/.
// Self-practice answers are kept. The scoring calls stand in for a pitch analysis that is not
// rebuilt: a score from the uploaded recording (how long it is against the score's length, how
// much of it sounds, how many notes are sung) and the answer sent.
package server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongApi {

    /** A book: one edition; its volumes are those of its songs. */
    public static class Book {
        public String edition;
    }

    /** A song of a book's volume; wholeSong and video are the file names of its whole-song zip and demo video, if it has them. */
    public static class Song {
        public String id;
        public String song;
        public String edition;
        public String volume;
        public String wholeSong;
        public String video;
    }

    /** A practice question of a song; resourceType is reading_music or recite, file its resource. */
    public static class Question {
        public String id;
        public String songId;
        public String resourceType;
        public String type;
        public String file;
        public int sort;
    }

    /** A self-practice answer as child/problem/exercise/submit sends it. */
    public static class Answer {
        public String userId;
        public String questionId;
        public String songId;
        public String questionCode;
        public String audioUrl;
        public String xmlUrl;
        public String rate;
        public double score;
        public String time;
    }

    static void routes() {
        Backend.get("book/type", SongApi::bookTypes);
        Backend.post("book/search", SongApi::search);
        Backend.get("book/questions", SongApi::questions);
        Backend.post("automatic/question/c_sharp", SongApi::playingScore);
        Backend.post("automatic/question/singing", SongApi::singingScore);
        Backend.get("book/voice", SongApi::fingeringScore);
        Backend.post("child/problem/exercise/submit", SongApi::submit);
    }

    public static List<Answer> answers() {
        return Store.table("selfAnswers", Answer.class);
    }

    public static List<Song> songs() {
        return Store.table("songs", Song.class);
    }

    public static List<Question> questions() {
        return Store.table("bookQuestions", Question.class);
    }

    public static Song songById(String id) {
        for (Song song : songs()) {
            if (song.id.equals(id)) {
                return song;
            }
        }
        return null;
    }

    /** A song as the app reads it (ResultBoosSongsModel), with the url of its whole-song zip. */
    public static Map<String, Object> song(Song song) {
        List<Object> urls = new ArrayList<>();
        if (song.wholeSong != null) {
            urls.add(Backend.map("url", Backend.fileUrl(song.wholeSong)));
        }
        return Backend.map("id", song.id, "song", song.song, "edition", song.edition, "volume", song.volume,
                "videoUrl", song.video == null ? null : Backend.fileUrl(song.video), "wholeSongUrls", urls);
    }

    /** The books that have questions of the given resource type (all books for none), with their volumes. */
    static Object bookTypes(Backend.Req req) {
        req.user();
        String type = req.param("type");
        List<Object> reply = new ArrayList<>();
        for (Book book : Store.table("books", Book.class)) {
            Set<String> volumes = new LinkedHashSet<>();
            int number = 0;
            boolean hasType = empty(type);
            for (Song song : songs()) {
                if (song.edition.equals(book.edition)) {
                    volumes.add(song.volume);
                    number++;
                    for (Question question : questions()) {
                        hasType = hasType || question.songId.equals(song.id) && type.equals(question.resourceType);
                    }
                }
            }
            if (hasType) {
                List<Object> subVos = new ArrayList<>();
                for (String volume : volumes) {
                    subVos.add(Backend.map("volume", volume));
                }
                reply.add(Backend.map("edition", book.edition, "number", number, "textBookSubVos", subVos));
            }
        }
        return reply;
    }

    /** One page of the songs of an edition and volume, or whose name holds the text searched for. */
    static Object search(Backend.Req req) {
        req.user();
        List<Object> found = new ArrayList<>();
        for (Song song : songs()) {
            if (matches(req.param("edition"), song.edition) && matches(req.param("volume"), song.volume)
                    && (empty(req.param("song")) || song.song.contains(req.param("song")))) {
                found.add(song(song));
            }
        }
        return Backend.page(found, req.intParam("pageNum", 1), req.intParam("pageSize", 10));
    }

    /** A song's questions of the given resource type (all for none), each with its resource's url. */
    static Object questions(Backend.Req req) {
        req.user();
        Song song = songById(String.valueOf(req.param("songId")));
        if (song == null) {
            throw Backend.fail("曲目不存在");
        }
        List<Object> reply = new ArrayList<>();
        for (Question question : questions()) {
            if (question.songId.equals(song.id) && matches(req.param("resourceType"), question.resourceType)) {
                reply.add(Backend.map("id", question.id, "songId", song.id, "song", song.song, "type", question.type,
                        "url", Backend.fileUrl(question.file), "sort", question.sort));
            }
        }
        return reply;
    }

    /** Playing scored 0..1: a JSON string {TotalScore, ErrorMessage}, as the app reads it. */
    static Object playingScore(Backend.Req req) throws IOException {
        req.user();
        double score = soundScore(req.param("RecordFileUrl"), req.param("xmlFileUrl"), req.param("Tempo"));
        return Backend.GSON.toJson(Backend.map("TotalScore", score, "ErrorMessage", ""));
    }

    /** Singing scored 0..100. */
    static Object singingScore(Backend.Req req) throws IOException {
        req.user();
        return Backend.map("TotalScore", 100 * soundScore(req.param("AudioUrl"), req.param("MusicXmlUrl"), req.param("Tempo")));
    }

    /** Singing the fingering scored 0..100: the notes sung against the numbers of the standard answer. */
    static Object fingeringScore(Backend.Req req) throws IOException {
        req.user();
        String standard = req.param("standardAnswerStr");
        if (standard == null || standard.trim().isEmpty()) {
            throw Backend.fail("没有标准答案");
        }
        int wanted = standard.trim().split("[\\s,]+").length;
        int sung = 0;
        boolean[] sounding = sounding(req.param("answerUrl"));
        for (int i = 0; i < sounding.length; i++) {
            if (sounding[i] && (i == 0 || !sounding[i - 1])) {
                sung++;
            }
        }
        return 100.0 * Math.min(sung, wanted) / Math.max(sung, wanted);
    }

    static Object submit(Backend.Req req) {
        Answer answer = new Answer();
        answer.userId = req.user().id;
        answer.questionId = req.param("questionId");
        boolean known = false;
        for (Question question : questions()) {
            known = known || question.id.equals(answer.questionId);
        }
        if (!known) {
            throw Backend.fail("题目不存在");
        }
        answer.songId = req.param("songId");
        answer.questionCode = req.param("questionCode");
        answer.audioUrl = req.param("audioUrl");
        answer.xmlUrl = req.param("xmlUrl");
        answer.rate = req.param("rate");
        answer.score = Double.parseDouble(req.param("score"));
        answer.time = Backend.now();
        answers().add(answer);
        return null;
    }

    /**
     * 0..1: the recording's length against the score's (its measures at the tempo sent), times the
     * share of it that sounds.
     */
    static double soundScore(String recordUrl, String xmlUrl, String tempo) throws IOException {
        boolean[] sounding = sounding(recordUrl);
        String xml = new String(uploaded(xmlUrl, "乐谱文件不存在"), StandardCharsets.UTF_8);
        String part = xml.substring(Math.max(0, xml.indexOf("<part ")));
        part = part.substring(0, part.contains("</part>") ? part.indexOf("</part>") : part.length());
        int measures = part.split("<measure[ >]", -1).length - 1;
        double quarters = measures * number(xml, "<beats>(\\d+)</beats>", 4) * 4 / number(xml, "<beat-type>(\\d+)</beat-type>", 4);
        double bpm = empty(tempo) || Double.parseDouble(tempo) <= 0 ? number(xml, "tempo=\"([\\d.]+)\"", 120) : Double.parseDouble(tempo);
        double expected = quarters * 60 / bpm;
        double recorded = sounding.length * FRAME;
        int sounded = 0;
        for (boolean frame : sounding) {
            sounded += frame ? 1 : 0;
        }
        if (expected <= 0 || recorded <= 0) {
            return 0;
        }
        return Math.min(recorded, expected) / Math.max(recorded, expected) * sounded / sounding.length;
    }

    private static final double FRAME = 0.05;

    /** Whether each 50 ms of an uploaded 16-bit mono wav sounds (is louder than about -40 dB). */
    static boolean[] sounding(String url) throws IOException {
        byte[] wav = uploaded(url, "录音文件不存在");
        if (wav.length < 44) {
            throw Backend.fail("录音文件不正确");
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int frame = (int) (buffer.getInt(24) * FRAME);
        boolean[] sounding = new boolean[(wav.length - 44) / 2 / frame];
        for (int i = 0; i < sounding.length; i++) {
            double sum = 0;
            for (int j = 0; j < frame; j++) {
                double sample = buffer.getShort(44 + 2 * (i * frame + j));
                sum += sample * sample;
            }
            sounding[i] = Math.sqrt(sum / frame) > 300;
        }
        return sounding;
    }

    /** A file uploaded through child/file/upload, by the url that call returned. */
    private static byte[] uploaded(String url, String missing) throws IOException {
        byte[] bytes = empty(url) ? null : Store.file(url.substring(url.lastIndexOf('/') + 1));
        if (bytes == null) {
            throw Backend.fail(missing);
        }
        return bytes;
    }

    private static double number(String text, String regex, double otherwise) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? Double.parseDouble(m.group(1)) : otherwise;
    }

    private static boolean matches(String wanted, String value) {
        return empty(wanted) || wanted.equals(value);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
