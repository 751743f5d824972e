package ltd.hyct.examaia.moudle.event;

/**
 * Posted by AudioRecordManager when a recording has been written; the file is the newest entry of
 * the manager's getWavFileList().
 */
public class AudioRecordFileEvent {
}
