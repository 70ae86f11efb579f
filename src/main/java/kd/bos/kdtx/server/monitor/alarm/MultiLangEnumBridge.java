package kd.bos.kdtx.server.monitor.alarm;

import kd.bos.dataentity.resource.ResManager;

/**
 * The localized name of an enum constant: its resource in the project's strings, or the
 * description.
 */
public class MultiLangEnumBridge {

    private final String description;

    /**
     * resourceId within system names the localized text. description is the text used when no
     * resource matches.
     */
    private final String resourceId;

    private final String system;

    public MultiLangEnumBridge(String description, String resourceId, String system) {
        this.description = description;
        this.resourceId = resourceId;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, system);
    }
}
