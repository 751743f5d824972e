/*
 * Builds a teacher's request to send exercises: class id, voice URL, student id, a day count and a
 * list of songs. Each song is a SongMos carrying edition, id, name and volume. days defaults to 7
 * and the song list starts empty, so callers can add songs straight to the list that getSongMos
 * returns. StuMos is a separate nested holder for a single student id.
 */
package ltd.hyct.examaia.moudle.request;

import java.util.ArrayList;

public class RequestTeacherSendExer {


    private String classId;
    private String voiceUrl;
    private String studentId;
    /**
     * Stays 7 unless setDays replaces it; no range is enforced, so zero or negative values pass
     * through.
     */
    private int days = 7;
    /**
     * Starts as an empty list, so getSongMos returns null only after setSongMos is given null.
     */
    private ArrayList<SongMos> songMos = new ArrayList<>();

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public ArrayList<SongMos> getSongMos() {
        return songMos;
    }

    public void setSongMos(ArrayList<SongMos> songMos) {
        this.songMos = songMos;
    }

    public static class StuMos {
        public StuMos(String studentId) {
            this.studentId = studentId;
        }


        private String studentId;

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }
    }

    public static class SongMos {

        /**
         * Arguments are stored as given. The parameter order (edition, songId, songName, volume)
         * differs from the order in which the fields are declared.
         */
        public SongMos(String edition, String songId, String songName, String volume) {
            this.edition = edition;
            this.songId = songId;
            this.songName=songName;
            this.volume = volume;
        }

        private String songName;

        public String getSongName() {
            return songName;
        }

        public void setSongName(String songName) {
            this.songName = songName;
        }

        private String edition;
        private String songId;
        private String volume;

        public String getEdition() {
            return edition;
        }

        public void setEdition(String edition) {
            this.edition = edition;
        }

        public String getSongId() {
            return songId;
        }

        public void setSongId(String songId) {
            this.songId = songId;
        }

        public String getVolume() {
            return volume;
        }

        public void setVolume(String volume) {
            this.volume = volume;
        }
    }
}
