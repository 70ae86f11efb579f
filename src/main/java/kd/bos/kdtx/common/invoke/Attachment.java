package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * What the coordinator passes to a participant beside the parameters.
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the serializer that goes with the parameters; null while unset.
     */
    private String serializer;

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }
}
