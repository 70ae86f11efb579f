/*
 * Names a callback target by app id and class name as plain strings; innerClass defaults to false
 * until set, and nothing here loads or checks the class.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * The class of an app whose callback(DtxResult) runs when a transaction ends.
 */
public class CallbackInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String className;
    /**
     * A primitive, so it cannot be null and reads false until set.
     */
    private boolean innerClass;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isInnerClass() {
        return innerClass;
    }

    public void setInnerClass(boolean innerClass) {
        this.innerClass = innerClass;
    }
}
