/* Stand-in for the host platform's localized strings. */
package kd.bos.dataentity.resource;

import kd.bos.bundle.Resources;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String project) {
        return Resources.get(project, resourceId, description);
    }
}
