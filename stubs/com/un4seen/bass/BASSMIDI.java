package com.un4seen.bass;

import java.io.File;

/**
 * Stand-in for the BASSMIDI add-on of the BASS audio library (a native sound library, not served
 * by Maven Central). Soundfonts and MIDI streams are handles for files that exist; nothing is
 * synthesised or heard.
 */
public class BASSMIDI {
    public static final int MIDI_EVENT_NOTE = 1;
    public static final int MIDI_EVENT_PROGRAM = 2;
    public static final int MIDI_EVENT_TEMPO = 62;
    public static final int MIDI_EVENT_END = 0;

    public static class BASS_MIDI_FONT {
        public int font;
        public int preset;
        public int bank;
    }

    public static class BASS_MIDI_EVENT {
        public int event;
        public int param;
        public int tick;
    }

    public static int BASS_MIDI_FontInit(String file, int flags) {
        return new File(file).isFile() ? BASS.newHandle() : 0;
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        return BASS.states.remove(handle) != null;
    }

    public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONT[] fonts, int count) {
        return true;
    }

    public static int BASS_MIDI_StreamGetFonts(int handle, BASS_MIDI_FONT[] fonts, int count) {
        return 0;
    }

    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        return BASS.states.containsKey(handle);
    }

    public static int BASS_MIDI_StreamCreateEvents(BASS_MIDI_EVENT[] events, int ppqn, int flags, int freq) {
        return BASS.newHandle();
    }

    public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        return new File(file).isFile() ? BASS.newHandle() : 0;
    }
}
