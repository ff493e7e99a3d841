/* Stand-in for the host platform's script helper: the number of the ide_pluginscript row named after a class. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizScriptServiceHelper {
    public static String getScriptNumberByClassName(String className) {
        DynamicObject script = BusinessDataServiceHelper.loadSingle("ide_pluginscript",
                new QFilter[]{new QFilter("txt_scriptname", "=", className)});
        return script == null ? null : script.getString("txt_scriptnumber");
    }
}
