/*
 * Serializable holder for a list of per-page boolean flags, starting empty.
 */
package ltd.hyct.examaia.xmldata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigBean implements Serializable {
    public List<Boolean> pageEnable = new ArrayList<>();
}
