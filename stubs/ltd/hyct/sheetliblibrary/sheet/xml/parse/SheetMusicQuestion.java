package ltd.hyct.sheetliblibrary.sheet.xml.parse;

import ltd.hyct.sheetliblibrary.other.TimeSignature;

/**
 * Stand-in for the sheet-music library's parsed score (the library is not to be had): what the
 * app reads of it, its time signature and tempo.
 */
public class SheetMusicQuestion {
    private final TimeSignature timesignature;

    public SheetMusicQuestion(TimeSignature timesignature) {
        this.timesignature = timesignature;
    }

    public TimeSignature getTimesignature() {
        return timesignature;
    }
}
