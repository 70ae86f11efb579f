package kd.bos.kdtx.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.kdtx.common.constant.Status;

/**
 * Status lists for SQL text.
 */
public class EnumUtils {

    /**
     * The codes joined with commas, for an IN ( %s ) list; for example "1,2,7".
     */
    public static String toString(Status... statuses) {
        // No statuses gives "", so callers pass at least one, or the IN list is empty.
        return Arrays.stream(statuses).map(s -> String.valueOf(s.getCode())).collect(Collectors.joining(","));
    }
}
