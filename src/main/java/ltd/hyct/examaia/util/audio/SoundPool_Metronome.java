/*
 * A background thread that plays a repeating metronome click cycle at a tempo taken from a
 * `TimeSignature`. The constructor works out the beats per minute and loads one strong and one or
 * more weak click sounds into a `SoundPool`. Each sound id is keyed by its position in the cycle.
 * `run` loops until `isrun` is cleared or the thread is interrupted, then releases the pool and
 * calls the listener on this thread. The listener must be set before `start` to be notified.
 */
package ltd.hyct.examaia.util.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import ltd.hyct.sheetliblibrary.other.TimeSignature;
import ltd.ityll.pianopre_school_education.R;

public class SoundPool_Metronome extends Thread {
    private int speed;
    SoundPool soundpool;// 声明一个SoundPool
    Context context;
    int midstrong = R.raw.midstrong;// 重拍
    int feeble = R.raw.feeble;// 弱拍
    TimeSignature time;
    private SoundPoolListner soundPoolListener;

    /** 定义一个Map，用来存放全部的音频片段，key是位置 ，value是soundpool返回的id */
    HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
    /**
     * `volatile` makes sure a `setIsrun(false)` from another thread is seen by the loop in `Play`.
     */
    private volatile boolean isrun = true;

    // 生成方法
    public SoundPool_Metronome(Context context ,TimeSignature timeT) {
        this.context = context;
        this.time = timeT;
        // 初始化速度
        int tempo = timeT.getTempo();
        // 判断时间是四分音符的时候速度就按照，其他来算
        if (timeT.getDenominator() == 4) {
            setSpeed(tempo);
        } else {
            // Any denominator other than 4 doubles the tempo. For example, tempo 60 in 6/8 gives
            // 120 clicks per minute.
            setSpeed(2 * tempo);
        }
        // 加载节拍声音
        load(timeT);
    }

    public boolean isIsrun() {
        return isrun;
    }

    public void setIsrun(boolean isrun) {
        this.isrun = isrun;
    }

    /**
     * load提取歌曲，有多少拍就提取多少拍
     */
    private void load(TimeSignature time) {
        // 初始化节拍
        if (soundpool != null) {
            soundpool.release();
            soundpool = null;
        }
        // Clearing the map keeps `map.size()` equal to the new cycle length, which `Play` iterates
        // over.
        map.clear();
        // 根据需要的拍数加载节拍
        if (time.getNumerator() == 3) {
            // A three-beat meter loads one strong click followed by two weak clicks.
            soundpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            map.put(0, soundpool.load(context, R.raw.midstrong, 1));
            map.put(1, soundpool.load(context, R.raw.feeble, 1));
            map.put(2, soundpool.load(context, R.raw.feeble, 1));
        } else if (time.getNumerator() == 6) {
            // A numerator of 6 loads the same three clicks as 3, so the cycle repeats every three
            // beats.
            soundpool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
            map.put(0, soundpool.load(context, R.raw.midstrong, 1));
            map.put(1, soundpool.load(context, R.raw.feeble, 1));
            map.put(2, soundpool.load(context, R.raw.feeble, 1));
        } else {
            // Every other numerator, including 4, gets a two-beat strong-weak cycle.
            soundpool = new SoundPool(2,AudioManager.STREAM_MUSIC, 0);
            map.put(0, soundpool.load(context, R.raw.midstrong, 1));
            map.put(1, soundpool.load(context, R.raw.feeble, 1));
        }
    }

    /**
     * 播放节拍
     */
    public void Play() {
        try {
            while (isrun) {
                // Keys are read as 0..size-1, so the map keys must stay contiguous from 0.
                for (int i = 0; i < map.size(); i++) {
                    if(!isrun){
                        return;
                    }
                    // The interval in ms is 60000 / speed. For example, speed 120 gives 500 ms.
                    // The sleep comes before each click, so the first click sounds one interval
                    // after start. `setSpeed` keeps `speed` positive, so the division is defined.
                    long onemin = (long) 1000 * 60 / speed;
                    Thread.sleep(onemin);
                    soundpool.play(map.get(i), 1, 1, 0, 0, 1);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop here, and `run` then goes on to release the pool and call
            // the listener.
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Play();
        // Releasing happens only after the loop, so `play` never runs on a released pool from this
        // thread.
        if (soundpool != null) {
            soundpool.release();
            soundpool = null;
        }

        if (soundPoolListener != null) {
            soundPoolListener.completed();
        }
    }

    /** 设置速度 */
    private void setSpeed(int s) {
        // 当设置的值不存在的时候，速度默认为60
        if (s > 0) {
            // Zero or negative values fall back to 60 beats per minute.
            this.speed = s;
        } else {
            this.speed = 60;
        }
    }

    public SoundPoolListner getSoundPoolListener() {
        return soundPoolListener;
    }

    public void setSoundPoolListener(SoundPoolListner soundPoolListener) {
        this.soundPoolListener = soundPoolListener;
    }

}
