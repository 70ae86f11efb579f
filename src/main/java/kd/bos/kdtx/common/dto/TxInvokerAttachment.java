/*
 * Wraps one optional CallbackInfo in a serializable holder; it stays null until set.
 */
package kd.bos.kdtx.common.dto;

import java.io.Serializable;
import kd.bos.kdtx.common.entity.CallbackInfo;

/**
 * What a caller attaches to commit or rollback.
 */
public class TxInvokerAttachment implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference and may be null.
     */
    private CallbackInfo callbackInfo;

    public CallbackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallbackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }
}
