// Stand-in for the app's backend: books and songs. Book types (the books of each edition with
// their volumes), the song search, a song's questions and the song resources (zips of score
// pages, sheet data and mp3s, and pitch lists) seeded under data/files/ and served at /files/.
package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SongApi {

    /** A book: one edition; its volumes are those of its songs. */
    public static class Book {
        public String edition;
    }

    /** A song of a book's volume; wholeSong is the file name of its whole-song zip, if it has one. */
    public static class Song {
        public String id;
        public String song;
        public String edition;
        public String volume;
        public String wholeSong;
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

    static void routes() {
        Backend.get("book/type", SongApi::bookTypes);
        Backend.post("book/search", SongApi::search);
        Backend.get("book/questions", SongApi::questions);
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
                "wholeSongUrls", urls);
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

    private static boolean matches(String wanted, String value) {
        return empty(wanted) || wanted.equals(value);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
