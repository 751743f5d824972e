/*
 * Wraps the BASS and BASSMIDI native libraries to play MIDI files and single notes through a
 * soundfont copied from the app's assets. The constructor copies the soundfont into the app's
 * files directory and loads it as the default font for new MIDI streams. It then initializes the
 * default output device at 44100 Hz and loads two plugins from the native library directory. Play
 * creates or resumes the one file stream held in chan, and the pause, state, length and position
 * methods all act on that handle, so they see a zero handle until Play has run. playSingleNote
 * builds a separate short-lived stream from the reusable events array.
 */
package com.un4seen.bass.my;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BassMidi {
    /**
     * chan is the current file stream handle, replaced on each fresh Play; font is the soundfont
     * handle that finalize frees, and Play overwrites it with the font the new stream reports.
     */
    int chan, font;
    float speed = 1;
    boolean fontexist = false;
    private AssetManager myAm;
    public static int StandNoteNum = 69;
    Handler handler = new Handler();
    int updatefont = 0;
    private String soundfontpath  = "/mnt/sdcard/grand_piano.sf2";
    private String midipath;
    /**
     * Five-slot event list that creatSingleNoteEvnets rebuilds before each single-note stream, so
     * concurrent calls would share it.
     */
    BASSMIDI.BASS_MIDI_EVENT[] events = new BASSMIDI.BASS_MIDI_EVENT[5];

    public BassMidi(ApplicationInfo info, AssetManager am, Application ap) {
        // The app's private files directory replaces the field's default path, so the copy and
        // load below use it.
        soundfontpath = ap.getFilesDir()+ "/grand_piano.sf2";
        myAm = am;
        //预加载默认音色列表
        CopyFile(am);
        // A zero handle means the file could not be loaded; fontexist then stays false and hasfont
        // reports that.
        int tfont = BASSMIDI.BASS_MIDI_FontInit(soundfontpath, 0);//临时字体
        if (tfont == 0) {
            Log.i("Bass", "Can't load the file");
        } else {
            BASSMIDI.BASS_MIDI_FONT[] mf = {new BASSMIDI.BASS_MIDI_FONT()};
            mf[0].font = tfont;
            mf[0].preset = -1; // use all presets
            mf[0].bank = 0;

            // Handle 0 sets the default font list that MIDI streams created later pick up.
            BASSMIDI.BASS_MIDI_StreamSetFonts(0, mf, 1); // set default soundfont
            BASSMIDI.BASS_MIDI_StreamSetFonts(chan, mf, 1); // apply to current stream too
            BASSMIDI.BASS_MIDI_FontFree(font); // free old soundfont
            BASSMIDI.BASS_MIDI_StreamEvent(chan, tfont, 2, 18);
            font = tfont;
            fontexist = true;
        }

        // The device is set up after the soundfont work; on failure the constructor returns early
        // and the plugins are not loaded.
        if(!BASS.BASS_Init(-1, 44100, 0)) {
            Log.i("Bass", "Can't initialize device");
            return;
        }
        String libpath = info.nativeLibraryDir;
        BASS.BASS_PluginLoad(libpath + "/libbassflac.so", 0);
        BASS.BASS_PluginLoad(libpath + "/libbasswv.so", 0);
    }
    //播放单个音符
    public void playSingleNote(int nodeNum) {
        System.out.println("playStanderedNote");
        // Runs the copy check before every note, so a missing or short soundfont file is restored
        // first.
        CopyFile(myAm);
        creatSingleNoteEvnets(nodeNum);
        // The 100 is ticks per quarter note, so with the 500000 microsecond tempo the note-off at
        // tick 200 comes after two beats, one second. AUTOFREE lets BASS free the stream once it
        // ends, which is why mc is not kept.
        int mc = BASSMIDI.BASS_MIDI_StreamCreateEvents(events,
                100,
                BASS.BASS_SAMPLE_MONO | BASS.BASS_STREAM_AUTOFREE,
                0);
        BASS.BASS_ChannelPlay(mc, false);
    }

    /**
     * Fills events with a fixed sequence: tempo, program change, note on, note off, end.
     */
    private void creatSingleNoteEvnets(int nodeNum) {
        BASSMIDI.BASS_MIDI_EVENT be = new BASSMIDI.BASS_MIDI_EVENT();be.event = BASSMIDI.MIDI_EVENT_TEMPO; be.param = 500000;
        events[0] = be;
        be = new BASSMIDI.BASS_MIDI_EVENT();be.event = BASSMIDI.MIDI_EVENT_PROGRAM; be.param = 1;//改变音色1
        events[1] = be;
        // MAKEWORD puts the key in the low byte and velocity 100 in the high byte; for key 69 the
        // param is 69 + 100*256 = 25669.
        be = new BASSMIDI.BASS_MIDI_EVENT();be.event = BASSMIDI.MIDI_EVENT_NOTE; be.param = BASS.Utils.MAKEWORD(nodeNum, 100);
        events[2] = be;
        // With 0 in the high byte this note event has velocity 0 and releases the key.
        be = new BASSMIDI.BASS_MIDI_EVENT();be.event = BASSMIDI.MIDI_EVENT_NOTE; be.param = nodeNum; be.tick = 200;
        events[3] = be;
        be = new BASSMIDI.BASS_MIDI_EVENT();be.event = BASSMIDI.MIDI_EVENT_END; be.param = 0; be.tick = 400;
        events[4] = be;
    }
    public boolean hasfont() {
        return fontexist;
    }
    /**
     * Makes sure a copy of the asset grand_piano.sf2 exists at soundfontpath; an IOException is
     * printed and swallowed, so callers carry on and rely on the font load result.
     */
    private void CopyFile(AssetManager assets) {
        try {
            File f = new File(soundfontpath);
            if(f.exists()) {
                // A file shorter than this byte count is deleted, so it is copied again below.
                if(f.length() < 136314880) {
                    f.delete();
                }
            }
            if (!f.exists()) {
                InputStream myInput = assets.open("grand_piano.sf2");
                if (myInput == null) {
                    return;
                }
                OutputStream myOutput = null;
                try {
                    f.createNewFile();
                    myOutput = new FileOutputStream(f);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((length = myInput.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, length);
                    }
                } finally {
                    // The nested finally closes the output even if closing the input throws.
                    try {
                        myInput.close();
                    } finally {
                        if (myOutput != null) {
                            myOutput.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void Play(File file) {
        // A paused stream resumes from its position, and the file argument is ignored.
        if(BASS.BASS_ChannelIsActive(chan) == BASS.BASS_ACTIVE_PAUSED){
            BASS.BASS_ChannelPlay(chan, false);
            return;
        }
        midipath = file.getAbsolutePath();
        // Frees the previous stream before its handle is replaced.
        BASS.BASS_StreamFree(chan);
        chan = BASSMIDI.BASS_MIDI_StreamCreateFile(midipath, 0, 0,
                BASS.BASS_SAMPLE_MONO, 1);
        // Restarts output, which stop() halts for all channels.
        BASS.BASS_Start();
        final BASSMIDI.BASS_MIDI_FONT[] mf = new BASSMIDI.BASS_MIDI_FONT[1];
        // Keeps font in step with the first font the new stream uses.
        if (BASSMIDI.BASS_MIDI_StreamGetFonts(chan, mf, 1) > 0)
            font = mf[0].font;
        BASS.BASS_ChannelSetAttribute(chan, 73729, 70);
        BASS.BASS_ChannelPlay(chan, false);
    }
    public void stop() {
        // Stops the whole output device rather than only chan; Play restarts it.
        BASS.BASS_Stop();
    }
    public void Pause() {
        BASS.BASS_ChannelPause(chan);
    }
    public boolean ispalying(){
        return BASS.BASS_ChannelIsActive(chan) == BASS.BASS_ACTIVE_PLAYING;
    }
    public int GetChanelState(){
        return BASS.BASS_ChannelIsActive(chan);
    }
    public long getDuration(){
        // Length and position use the same mode, 2, so the two values can be compared directly.
        return BASS.BASS_ChannelGetLength(chan, 2);
    }
    public long getPositon(){
        return BASS.BASS_ChannelGetPosition(chan, 2);
    }

    public String getSoundfontpath() {
        return soundfontpath;
    }

    public void setSoundfontpath(String soundfontpath) {
        this.soundfontpath = soundfontpath;
    }

    public String getMidipath() {
        return midipath;
    }

    public void setMidipath(String midipath) {
        this.midipath = midipath;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the device, all plugins (handle 0) and the held soundfont when the object is
        // garbage-collected.
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
        BASSMIDI.BASS_MIDI_FontFree(font); // free soundfont
        super.finalize();
    }
}
