package kd.bos.kdtx.common.constant;

/**
 * The app of the distributed transaction server.
 */
public enum AppInfo {
    /**
     * The only constant; getName returns "kdtx".
     */
    APP_ID("kdtx");

    private final String name;

    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
