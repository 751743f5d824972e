/*
 * Score fields of a graded performance, each pairing the key string used in the map with a Chinese
 * label, with lookups in both directions.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

public enum ReadOverAccuracyEnum {
    /**
     * Constant names are not always the keys: Accuracy uses "TotalScore" and ToneScore uses
     * "PitchScore", so look up by getKey(), not name().
     */
    Accuracy("TotalScore", "加权总分"),
    NoteNumScore("NoteNumScore", "音符总数"),
    ToneScore("PitchScore", "音高评分"),
    IntervalScore("IntervalScore", "音程评分"),
    DurationScore("DurationScore", "时值评分"),
    BreathSmoothScore("BreathSmoothScore", "气息平稳度"),
    TempoSmoothScore("TempoSmoothScore", "速度平稳度");


    ReadOverAccuracyEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    private String key;
    private String value;

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public static HashMap<String, String> readOverAccuracyMap = new HashMap<>();

    static {
        ReadOverAccuracyEnum[] roaes = values();
        for (ReadOverAccuracyEnum roae : roaes) {
            readOverAccuracyMap.put(roae.key, roae.value);
        }
    }

    /**
     * Reverse scan by label. The labels are all distinct, so the first match is the only one, e.g.
     * "音高评分" gives "PitchScore". No match gives "".
     */
    public static String getMapKeyByValue(String value) {
        for (Map.Entry<String, String> entry : readOverAccuracyMap.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    public static String getMapValueByKey(String key) {
        for (Map.Entry<String, String> entry : readOverAccuracyMap.entrySet()) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Returns the shared static map itself. As a HashMap it iterates in hash order, not in
     * declaration order.
     */
    public static HashMap<String, String> getHashMap() {
        return readOverAccuracyMap;
    }


}
