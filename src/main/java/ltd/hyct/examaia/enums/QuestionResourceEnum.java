/*
 * Question types, each pairing a key identical to its constant name with a Chinese display label,
 * plus a static key-to-label map for lookups by string.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

public enum QuestionResourceEnum {
    SINGING_PITCH("SINGING_PITCH","唱音高"),
    SINGING_MELODY("SINGING_MELODY","唱旋律"),
    SINGING_FINGERING("SINGING_FINGERING","唱指法"),
    PLAYING_PITCH("PLAYING_PITCH","弹音高"),
    CLAUSE_PLAYING("CLAUSE_PLAYING","双手分句演奏"),
    CLAUSE_PLAYING_LEFT("CLAUSE_PLAYING_LEFT","左手分句演奏"),
    CLAUSE_PLAYING_RIGHT("CLAUSE_PLAYING_RIGHT","右手分句演奏"),
    FULL_PERFORMANCE("FULL_PERFORMANCE","全曲演奏"),
    FULL_PERFORMANCE_LEFT("FULL_PERFORMANCE_LEFT","左手全曲演奏"),
    FULL_PERFORMANCE_RIGHT("FULL_PERFORMANCE_RIGHT","右手全曲演奏");

    QuestionResourceEnum(String key, String value) {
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

    /**
     * Declared before the static block, so it already exists when the block fills it. It holds one
     * entry per constant.
     */
    public static  HashMap<String,String> map=new HashMap<>();
    static {
        QuestionResourceEnum[] qres=values();
        for (QuestionResourceEnum qre:qres){
            map.put(qre.key,qre.value);
        }
    }




    /**
     * Scans the map for an equal key, e.g. "SINGING_PITCH" gives "唱音高". An unknown key gives "",
     * and a null key throws NullPointerException.
     */
    public static String getMapValueByKey(String key){
        for (Map.Entry<String,String> entry:map.entrySet()){
            if (key.equals(entry.getKey())){
                return entry.getValue();
            }
        }
        return "";
    }


}
