/*
 * Maps each question-type key, the same strings as in QuestionResourceEnum, to a mipmap icon
 * resource id, with a static map for lookups by string key.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

import ltd.ityll.pianopre_school_education.R;

public enum QuestionResourceImgEnum {
    SINGING_PITCH("SINGING_PITCH", R.mipmap.ic_changyingao),
    SINGING_MELODY("SINGING_MELODY", R.mipmap.ic_changxuanlv),
    SINGING_FINGERING("SINGING_FINGERING", R.mipmap.ic_changzhifa),
    PLAYING_PITCH("PLAYING_PITCH", R.mipmap.ic_tanyinggao),
    CLAUSE_PLAYING("CLAUSE_PLAYING", R.mipmap.ic_fenjuyanzou),
    CLAUSE_PLAYING_LEFT("CLAUSE_PLAYING_LEFT", R.mipmap.ic_fanju_zuoshou),
    CLAUSE_PLAYING_RIGHT("CLAUSE_PLAYING_RIGHT", R.mipmap.ic_fenju_youshou),
    FULL_PERFORMANCE("FULL_PERFORMANCE", R.mipmap.ic_quanqu),
    FULL_PERFORMANCE_LEFT("FULL_PERFORMANCE_LEFT", R.mipmap.ic_quanju_zuoshou),
    FULL_PERFORMANCE_RIGHT("FULL_PERFORMANCE_RIGHT", R.mipmap.ic_quanqu_youshou);

    QuestionResourceImgEnum(String key, int value) {
        this.key = key;
        this.value = value;
    }

    private String key;
    /**
     * An R.mipmap resource id for the icon, not an index.
     */
    private int value;

    public int getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Filled by the static block below from values(), with one entry per constant, keyed by the
     * key string.
     */
    public static HashMap<String, Integer> map = new HashMap<>();

    static {
        QuestionResourceImgEnum[] qries = values();
        for (QuestionResourceImgEnum qrie : qries) {
            map.put(qrie.key, qrie.value);
        }
    }

    /**
     * Linear scan over the map. An unmatched key falls back to the ic_student_yanzou icon rather
     * than 0, so the result is a resource id either way. A null key throws NullPointerException.
     */
    public static int getMapValueByKey(String key) {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return R.mipmap.ic_student_yanzou;
    }


}
