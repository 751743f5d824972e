package ltd.hyct.sheetliblibrary.other;

/**
 * Stand-in for the sheet-music library's TimeSignature (the library is not to be had): a score's
 * beats per bar, beat unit and tempo in beats per minute (0 where the score gives none).
 */
public class TimeSignature {
    private final int numerator;
    private final int denominator;
    private final int tempo;

    public TimeSignature(int numerator, int denominator, int tempo) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.tempo = tempo;
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    public int getTempo() {
        return tempo;
    }
}
