/*
 * Song record read from a response. It holds an id, the song name, edition and volume, a video
 * url, and a list of whole-song urls, each wrapped in a resource.
 */
package ltd.hyct.examaia.moudle.result;

import java.util.ArrayList;
import java.util.List;

public class ResultBoosSongsModel {
    private String id;
    private String song;
    private String edition;
    private String volume;
    private String videoUrl;
    /**
     * Starts as an empty list, so the getter returns a list rather than null when nothing replaces
     * it.
     */
    private List<resource> wholeSongUrls = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getSong() {
        return song;
    }

    public String getEdition() {
        return edition;
    }

    public String getVolume() {
        return volume;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public List<resource> getWholeSongUrls() {
        return wholeSongUrls;
    }

    /**
     * Wrapper around one url entry of wholeSongUrls.
     */
    public static class resource {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
