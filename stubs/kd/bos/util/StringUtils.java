/* Stand-in for the host platform's string helpers. */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNumericString(String value) {
        return isNotEmpty(value) && value.chars().allMatch(Character::isDigit);
    }
}
