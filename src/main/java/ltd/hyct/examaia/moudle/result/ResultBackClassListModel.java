/*
 * Carries one class-hour record: its id and creation time as strings, plus two song lists. One
 * list holds BackClassSong entries and the other holds ResultBoosSongsModel entries. Both lists
 * start empty rather than null, so readers can iterate them without a null check unless a setter
 * has passed null.
 */
package ltd.hyct.examaia.moudle.result;

import java.util.ArrayList;

public class ResultBackClassListModel extends ResultBaseModel {

    /**
     * The setter stores the given list reference without copying it, so later changes the caller
     * makes to that list show up here.
     */
    private ArrayList<BackClassSong> anewProblemRecordVos = new ArrayList<>();
    private ArrayList<ResultBoosSongsModel> anSongs = new ArrayList<>();
    private String classHourId;
    private String createTime;

    /**
     * Returns the stored list itself, so adding to the result changes this model.
     */
    public ArrayList<BackClassSong> getAnewProblemRecordVos() {
        return anewProblemRecordVos;
    }

    public void setAnewProblemRecordVos(ArrayList<BackClassSong> anewProblemRecordVos) {
        this.anewProblemRecordVos = anewProblemRecordVos;
    }

    public ArrayList<ResultBoosSongsModel> getAnSongs() {
        return anSongs;
    }

    public void setAnSongs(ArrayList<ResultBoosSongsModel> anSongs) {
        this.anSongs = anSongs;
    }

    public String getClassHourId() {
        return classHourId;
    }

    public void setClassHourId(String classHourId) {
        this.classHourId = classHourId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * A non-static inner class, so creating one from Java needs an enclosing instance, as in
     * outer.new BackClassSong().
     */
    public class BackClassSong {

        private String edition;
        private String songId;
        private String songName;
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

        public String getSongName() {
            return songName;
        }

        public void setSongName(String songName) {
            this.songName = songName;
        }

        public String getVolume() {
            return volume;
        }

        public void setVolume(String volume) {
            this.volume = volume;
        }
    }
}
