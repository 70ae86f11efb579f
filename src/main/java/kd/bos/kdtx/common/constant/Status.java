package kd.bos.kdtx.common.constant;

/**
 * A status whose code is stored in the database.
 */
public interface Status {

    /**
     * The persisted value. It must be unique within an enum, because lookups such as
     * ActionType.get return the first match.
     */
    int getCode();

    String getName();
}
