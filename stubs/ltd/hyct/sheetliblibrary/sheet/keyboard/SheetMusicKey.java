package ltd.hyct.sheetliblibrary.sheet.keyboard;

/**
 * Stand-in for the sheet-music library's page size settings (the library is not to be had): the
 * size in pixels a score page is shown at, set at start-up.
 */
public class SheetMusicKey {
    public static int PageWidth;
    public static int PageHeight;
}
