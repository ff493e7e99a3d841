/* Stand-in for the host platform's ISV helper: the environment's ISV from the settings isv.id and isv.type, null when neither is set. */
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        String id = System.getProperty("isv.id");
        String type = System.getProperty("isv.type");
        return id == null && type == null ? null : new ISVInfo(id, type);
    }
}
