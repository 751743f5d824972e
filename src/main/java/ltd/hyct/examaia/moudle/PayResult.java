/*
 * Turns a raw map describing a payment outcome into three string fields: resultStatus, result and
 * memo. The constructor copies them once, getters and setters expose them, and toString renders
 * all three.
 */
package ltd.hyct.examaia.moudle;

import android.text.TextUtils;

import java.util.Map;

public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null instead of throwing.
        if (rawResult == null) {
            return;
        }

        // Keys other than the three recognized names are ignored, and a missing key leaves its
        // field null. TextUtils.equals compares the two strings without failing on null.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    @Override
    public String toString() {
        // A null field prints as the text null, e.g. resultStatus='null'.
        return "PayResult{" + "resultStatus='" + resultStatus + '\'' + ", result='" + result + '\'' + ", memo='"
                + memo + '\'' + '}';
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * @param resultStatus
     *            the resultStatus to set
     */
    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * @return the result
     */
    public String getResult() {
        return result;
    }

    /**
     * @param result
     *            the result to set
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * @return the memo
     */
    public String getMemo() {
        return memo;
    }

    /**
     * @param memo
     *            the memo to set
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }
}
