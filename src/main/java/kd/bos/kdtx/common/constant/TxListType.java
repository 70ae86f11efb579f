package kd.bos.kdtx.common.constant;

/**
 * The lists of the console's transaction query.
 */
public enum TxListType {
    /**
     * No codes; name() is the only text form of each constant, so renaming one changes it.
     */
    EXCEPTION_TX_ALL,
    EXCEPTION_TX_TO_HANDLE,
    EXCEPTION_TX_HANDEL_SUCCESS,
    EXCEPTION_TX_HANDEL_FAIL,
    TX_ALL
}
