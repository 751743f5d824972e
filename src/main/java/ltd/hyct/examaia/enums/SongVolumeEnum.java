/*
 * Book volumes one to six, each with a key equal to its constant name and a Chinese volume label,
 * plus a static map with lookups in both directions.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

public enum SongVolumeEnum {
    VOLUME_ONE("VOLUME_ONE","第1册"),
    VOLUME_TWO("VOLUME_TWO","第2册"),
    VOLUME_THREE("VOLUME_THREE","第3册"),
    VOLUME_FOUR("VOLUME_FOUR","第4册"),
    VOLUME_FIVE("VOLUME_FIVE","第5册"),
    VOLUME_SIX("VOLUME_SIX","第6册");

    SongVolumeEnum(String key, String value) {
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

    public static HashMap<String, String> map = new HashMap<>();

    static {
        SongVolumeEnum[] sves = values();
        for (SongVolumeEnum sve : sves) {
            map.put(sve.key, sve.value);
        }
    }

    /**
     * Reverse scan, e.g. "第3册" gives "VOLUME_THREE". No match gives "", and a null argument throws
     * NullPointerException.
     */
    public static String getMapKeyByValue(String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    public static String getMapValueByKey(String key) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Returns the shared map itself. Iterating it does not follow volume order, but values() does.
     */
    public static HashMap<String, String> getHashMap() {
        return map;
    }


}
