package ltd.hyct.sheetliblibrary.sheet.application;

import android.app.Application;

import com.un4seen.bass.my.BassMidi;

/**
 * Stand-in for the sheet-music library's Application base class (the library is not to be had):
 * holds the one MIDI player the app creates at start-up.
 */
public class MyApplication extends Application {
    public static BassMidi bassMidi;
}
