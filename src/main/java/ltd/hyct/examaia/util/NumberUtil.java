/*
 * Builds the Chinese reading digit by digit from thousands down to ones, and the flag picks the
 * lower-case or upper-case digit and unit tables.
 */
package ltd.hyct.examaia.util;

/**
 * 阿拉伯数字（0-9999）转中文数字，如 12 -> 十二，105 -> 一百零五
 */
public class NumberUtil {
    private static final String[] LOWER_NUM = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] UPPER_NUM = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] LOWER_UNIT = {"", "十", "百", "千"};
    private static final String[] UPPER_UNIT = {"", "拾", "佰", "仟"};

    /**
     * @param isLower true 用小写（一二三），false 用大写（壹贰叁）
     */
    public String cvt(int num, boolean isLower) {
        String[] nums = isLower ? LOWER_NUM : UPPER_NUM;
        String[] units = isLower ? LOWER_UNIT : UPPER_UNIT;
        if (num == 0) {
            return nums[0];
        }
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3, pow = 1000; i >= 0; i--, pow /= 10) {
            int digit = num / pow % 10;
            if (digit == 0) {
                // A zero only counts once a higher digit was written, so leading zeros vanish and
                // a run of inner zeros becomes one 零 before the next nonzero digit: 105 gives
                // 一百零五, 1000 gives 一千.
                zero = sb.length() > 0;
            } else {
                if (zero) {
                    sb.append(nums[0]);
                    zero = false;
                }
                sb.append(nums[digit]).append(units[i]);
            }
        }
        // 10-19 读作“十x”而不是“一十x”
        if (isLower && num >= 10 && num < 20) {
            // Only the lower-case form drops the leading 一: 12 gives 十二, while upper-case keeps
            // 壹拾贰.
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }
}
