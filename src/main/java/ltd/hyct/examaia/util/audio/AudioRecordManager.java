/*
 * Records the microphone into a WAV file and plays audio files back. startRecord opens an
 * AudioRecord and a new file, then hands both to a worker thread that writes samples and, for each
 * read, posts a pitch and volume analysis to the current Handler. The volatile isRecord flag is
 * the signal between the two threads: stopRecord clears it, stops the recorder and joins the
 * worker, so the header is final before the file is listed and announced. One MediaPlayer at a
 * time handles playback.
 */
package ltd.hyct.examaia.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 录音：麦克风 16kHz 单声道 16 位 PCM，写成 WAV 文件。
 * 录音中每读到一段音频，向 setHandler 设置的 Handler 发 what=0、obj=double[]{频率Hz, 音高(MIDI 编号), 音量dB}；
 * stopRecord 写完文件后把它加入 getWavFileList() 并发出 AudioRecordFileEvent。
 * 也负责回放录音或下载的音频。
 */
public class AudioRecordManager {
    /**
     * Used in the WAV header and in pitch detection, where it turns lags into Hz: lags 8 to 320
     * cover 2000 Hz down to 50 Hz.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Samples per read: 2048 samples is 128 ms at 16 kHz, or 4096 bytes once written.
     */
    private static final int READ_SIZE = 2048;

    /**
     * Written by the caller's thread and read in the worker's loop; volatile lets the worker see
     * the change without locking. It also makes a second startRecord or an unmatched stopRecord
     * return early.
     */
    public volatile boolean isRecord = false;

    /**
     * Grows by one file per finished recording and is not cleared anywhere in this class.
     */
    private final List<File> wavFileList = new ArrayList<>();
    private Handler handler;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private File recordFile;
    private MediaPlayer mediaPlayer;

    public static AudioRecordManager NewInstance() {
        return new AudioRecordManager();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 本次实例录下的文件，按录音先后
     */
    public List<File> getWavFileList() {
        return wavFileList;
    }

    public void startRecord() {
        if (isRecord) {
            return;
        }
        // At least one full read of 2048 samples (4096 bytes), or the device minimum when that is
        // larger.
        int bufferSize = Math.max(READ_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        File dir = new File(FileManager.PATH_作答文件);
        dir.mkdirs();
        // Named by start time in milliseconds, so each recording gets its own file in that
        // directory.
        recordFile = new File(dir, "record_" + System.currentTimeMillis() + ".wav");
        audioRecord.startRecording();
        // Set before the worker starts; otherwise its loop could test the flag first and exit at
        // once.
        isRecord = true;
        // Local copies pin this recording's recorder and file for the worker, because later stop
        // and start calls null or replace the fields.
        AudioRecord record = audioRecord;
        File file = recordFile;
        recordThread = new Thread(() -> writeWav(record, file));
        recordThread.start();
    }

    public void stopRecord() {
        if (!isRecord) {
            return;
        }
        // Order matters: the flag is cleared first so the worker leaves its loop after the current
        // read, and join waits until it has written the header.
        isRecord = false;
        audioRecord.stop();
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Released only after the join, so the worker does not read from a released recorder.
        audioRecord.release();
        audioRecord = null;
        // Added after the worker finishes, so a subscriber to the event finds a complete file at
        // the end of the list.
        wavFileList.add(recordFile);
        EventBus.getDefault().post(new AudioRecordFileEvent());
    }

    public void playRecord(int index, MediaPlayer.OnCompletionListener listener) {
        // index follows recording order, and an index outside the list throws
        // IndexOutOfBoundsException.
        playRecord(wavFileList.get(index), listener);
    }

    public void playRecord(File file, MediaPlayer.OnCompletionListener listener) {
        // Releases any previous player first, so only one plays at a time.
        stopPlayRecord();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnCompletionListener(listener);
            // prepare() is synchronous, so start() can follow directly; on IOException the
            // unstarted player stays in the field until the next stop or play releases it.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayRecord() {
        if (mediaPlayer != null) {
            // The field is cleared so that a repeated call does nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 录音线程：先留 44 字节文件头，录完再写入长度
    private void writeWav(AudioRecord record, File file) {
        short[] buffer = new short[READ_SIZE];
        byte[] bytes = new byte[READ_SIZE * 2];
        long dataSize = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates anything already at that path before the 44-byte placeholder goes in.
            out.setLength(0);
            out.write(new byte[44]);
            while (isRecord) {
                int read = record.read(buffer, 0, READ_SIZE);
                // Zero or negative results are skipped, and the loop reads again while the flag is
                // still set.
                if (read <= 0) {
                    continue;
                }
                for (int i = 0; i < read; i++) {
                    // WAV stores samples little-endian, so 0x1234 becomes the bytes 0x34 then
                    // 0x12.
                    bytes[i * 2] = (byte) buffer[i];
                    bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                dataSize += read * 2;
                // Read once into a local, so a setHandler call from another thread between the
                // check and the send cannot swap the target.
                Handler h = handler;
                if (h != null) {
                    // Sent with what 0 and the analysis array as obj; it is handled on the
                    // handler's own thread.
                    h.obtainMessage(0, analyse(buffer, read)).sendToTarget();
                }
            }
            // The sizes are known only now, so the real header goes last, over the placeholder.
            out.seek(0);
            out.write(wavHeader(dataSize));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the 44-byte PCM header; two-byte fields set only their low byte, and the high byte
     * stays 0 from the new array.
     */
    private static byte[] wavHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        writeString(h, 0, "RIFF");
        // The RIFF size counts everything after this field, 36 header bytes plus the data, so one
        // second (32000 bytes) gives 32036.
        writeInt(h, 4, (int) (dataSize + 36));
        writeString(h, 8, "WAVE");
        writeString(h, 12, "fmt ");
        writeInt(h, 16, 16);
        h[20] = 1;              // PCM
        h[22] = 1;              // 单声道
        writeInt(h, 24, SAMPLE_RATE);
        // Bytes per second: 16000 samples times 2 bytes is 32000.
        writeInt(h, 28, byteRate);
        h[32] = 2;              // 每帧字节数
        h[34] = 16;             // 位深
        writeString(h, 36, "data");
        writeInt(h, 40, (int) dataSize);
        return h;
    }

    private static void writeString(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Casts each char to a byte, which is exact for these ASCII tags.
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void writeInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 16000 (0x3E80) is written as 80 3E 00 00.
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * @return {频率Hz, 音高(MIDI 编号，60 为中央C), 音量dB}，听不出音高时频率和音高为 0
     */
    private static double[] analyse(short[] buffer, int size) {
        double sum = 0;
        for (int i = 0; i < size; i++) {
            // Summed in double because 2048 squares near 2^30 each would exceed the int range.
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / size);
        // Decibels relative to one sample unit: an RMS of 1000 gives 60 dB and full scale 32767
        // gives about 90.3; an RMS of 1 or less reports 0.
        double volume = rms > 1 ? 20 * Math.log10(rms) : 0;
        double frequency = detectFrequency(buffer, size);
        // MIDI number 69 + 12·log2(f/440), so 440 Hz gives 69 and about 261.6 Hz gives 60.
        double pitch = frequency > 0 ? 69 + 12 * Math.log(frequency / 440) / Math.log(2) : 0;
        return new double[]{frequency, pitch, volume};
    }

    // 累积均值归一化差函数（YIN）求基频，范围 50-2000Hz
    private static double detectFrequency(short[] buffer, int size) {
        // At 16 kHz, minLag 8 samples is 2000 Hz and maxLag 320 is 50 Hz.
        int minLag = SAMPLE_RATE / 2000;
        int maxLag = SAMPLE_RATE / 50;
        // Every lag compares the same window, which needs maxLag + 1 samples after it; a
        // 2048-sample read leaves 1727, and reads of 321 samples or fewer return 0.
        int window = size - maxLag - 1;
        if (window <= 0) {
            return 0;
        }
        // Covers lags 0 to maxLag + 1, so the lookahead at maxLag in the search loop stays in
        // bounds.
        double[] d = new double[maxLag + 2];
        d[0] = 1;
        double runningSum = 0;
        for (int lag = 1; lag <= maxLag + 1; lag++) {
            double s = 0;
            for (int i = 0; i < window; i++) {
                double diff = buffer[i] - buffer[i + lag];
                s += diff * diff;
            }
            runningSum += s;
            // d[lag] = s·lag / (sum of s over lags 1..lag), the difference divided by its running
            // mean; pure silence keeps d at 1 and yields no pitch.
            d[lag] = runningSum == 0 ? 1 : s * lag / runningSum;
        }
        for (int lag = minLag; lag <= maxLag; lag++) {
            // The first lag to dip under 0.15 is taken, then the walk continues while d keeps
            // falling to reach the bottom of that dip.
            if (d[lag] < 0.15) {
                while (lag < maxLag && d[lag + 1] < d[lag]) {
                    lag++;
                }
                // 抛物线插值求更准的周期
                double a = d[lag - 1], b = d[lag], c = d[lag + 1];
                double denominator = a - 2 * b + c;
                // The vertex of the parabola through the three neighbours shifts the period by a
                // fraction of a sample, and a flat triple keeps the integer lag; a period of 40
                // samples gives 400 Hz.
                double period = denominator == 0 ? lag : lag + (a - c) / (2 * denominator);
                return SAMPLE_RATE / period;
            }
        }
        // No lag dipped below the threshold, which is reported as no pitch.
        return 0;
    }
}
