/*
 * Song book editions, each pairing a key identical to its constant name with a Chinese display
 * title, with a static map and lookups from key to title and back.
 */
package ltd.hyct.examaia.enums;

import java.util.HashMap;
import java.util.Map;

public enum SongEditionEnum {

    BALLAD("BALLAD","Ballad钢琴练习曲"),
    BACH("BACH","巴赫初级钢琴曲集"),
    CZERNY_PRIMARY("CZERNY_PRIMARY","车尔尼钢琴初级教程"),
    CZERNY_FLUENT("CZERNY_FLUENT","车尔尼钢琴流畅练习曲"),
    EDITION_THOMPSON("EDITION_THOMPSON","小汤普森"),
    EDITION_FABER_BASICS("EDITION_FABER_BASICS","菲伯尔钢琴基础教程"),
    POPULAR("POPULAR","流行钢琴曲集"),
    LITTLE_PERFORMER("LITTLE_PERFORMER","小小演奏家系列"),
    EDITION_TBASTIAN("EDITION_TBASTIAN","巴斯蒂安"),
    EDITION_FABER("EDITION_FABER","菲伯尔"),
    EDITION_BEYER("EDITION_BEYER","拜厄"),
    EDITION_HANOUN("EDITION_HANOUN","哈农"),
    EDITION_BIENO("EDITION_BIENO","比爱诺");

    SongEditionEnum(String key, String value) {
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
     * Built once in the static block below from values(), with thirteen entries, one per constant.
     */
    public static HashMap<String, String> map = new HashMap<>();

    static {
        SongEditionEnum[] sees = values();
        for (SongEditionEnum see : sees) {
            map.put(see.key, see.value);
        }
    }

    /**
     * Linear reverse scan. The titles are distinct, so the match is unique. An unmatched title
     * gives "", and a null value throws NullPointerException.
     */
    public static String getMapKeyByValue(String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Forward lookup by scan, e.g. "EDITION_BEYER" returns "拜厄". Unknown keys give "".
     */
    public static String getMapValueByKey(String key) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Hands back the live shared map. HashMap order is not the listing order, so callers that need
     * book order should use values().
     */
    public static HashMap<String, String> getHashMap() {
        return map;
    }


}
