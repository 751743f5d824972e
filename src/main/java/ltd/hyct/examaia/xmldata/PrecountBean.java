/*
 * Reads one precount entry from a plist dictionary. The entry carries six integers: beat range,
 * signature, sequence number, start number and units per beat.
 */
package ltd.hyct.examaia.xmldata;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.Serializable;

public class PrecountBean  implements Serializable {
    /**
     * endBeat : 0
     * signature : 4
     * sn : 0
     * startBeat : 0
     * startNumber : 0
     * unitPerBeat : 4
     */

    public int endBeat;
    public int signature;
    public int sn;
    public int startBeat;
    public int startNumber;
    public int unitPerBeat;

    /**
     * The object must be an NSDictionary, or the cast throws. All six keys must be present,
     * because each value is converted to Integer and unboxed into an int field. The keys are read
     * independently, so their order in the dictionary does not matter.
     */
    public static PrecountBean fromNsObject(NSObject obj){

        PrecountBean precountBean = new PrecountBean();
        NSDictionary nsdict = (NSDictionary) obj;

        final NSObject endBeat = nsdict.get("endBeat");
        precountBean.endBeat = endBeat.toJavaObject(Integer.class);

        final NSObject signature = nsdict.get("signature");
        precountBean.signature = signature.toJavaObject(Integer.class);

        final NSObject sn = nsdict.get("sn");
        precountBean.sn = sn.toJavaObject(Integer.class);

        final NSObject startBeat = nsdict.get("startBeat");
        precountBean.startBeat = startBeat.toJavaObject(Integer.class);

        final NSObject startNumber = nsdict.get("startNumber");
        precountBean.startNumber = startNumber.toJavaObject(Integer.class);

        final NSObject unitPerBeat = nsdict.get("unitPerBeat");
        precountBean.unitPerBeat = unitPerBeat.toJavaObject(Integer.class);

        return precountBean;
    }



}
