/* Stand-in for the host platform's multi-language text of an enum constant. */
package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, systemType);
    }
}
