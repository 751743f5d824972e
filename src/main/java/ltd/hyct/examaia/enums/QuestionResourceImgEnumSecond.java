/*
 * A second icon set for the same ten question-type keys, built like QuestionResourceImgEnum, with
 * a static key-to-id map and a lookup that has the same fallback.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

import ltd.ityll.pianopre_school_education.R;

public enum  QuestionResourceImgEnumSecond {

    SINGING_PITCH("SINGING_PITCH", R.mipmap.ic_changyingao1),
    SINGING_MELODY("SINGING_MELODY", R.mipmap.ic_changxuanlv1),
    SINGING_FINGERING("SINGING_FINGERING", R.mipmap.ic_changzhifa1),
    PLAYING_PITCH("PLAYING_PITCH", R.mipmap.ic_tanyinggao1),
    CLAUSE_PLAYING("CLAUSE_PLAYING", R.mipmap.ic_fenjuyanzou1),
    CLAUSE_PLAYING_LEFT("CLAUSE_PLAYING_LEFT", R.mipmap.ic_fanju_zuoshou1),
    CLAUSE_PLAYING_RIGHT("CLAUSE_PLAYING_RIGHT", R.mipmap.ic_fenju_youshou1),
    FULL_PERFORMANCE("FULL_PERFORMANCE", R.mipmap.ic_quanqu1),
    /**
     * These last two entries use the same icons as QuestionResourceImgEnum, while the other eight
     * use the variants whose names end in 1.
     */
    FULL_PERFORMANCE_LEFT("FULL_PERFORMANCE_LEFT", R.mipmap.ic_quanju_zuoshou),
    FULL_PERFORMANCE_RIGHT("FULL_PERFORMANCE_RIGHT", R.mipmap.ic_quanqu_youshou);

    QuestionResourceImgEnumSecond(String key, int value) {
        this.key = key;
        this.value = value;
    }

    private String key;
    private int value;

    public int getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Populated in the static block from values(). It is declared first so it exists before the
     * block runs.
     */
    public static HashMap<String, Integer> map = new HashMap<>();

    static {
        QuestionResourceImgEnumSecond[] qries = values();
        for (QuestionResourceImgEnumSecond qrie : qries) {
            map.put(qrie.key, qrie.value);
        }
    }

    /**
     * Unknown keys return ic_student_yanzou, e.g. "UNKNOWN" yields that id rather than 0. A null
     * key throws NullPointerException.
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
