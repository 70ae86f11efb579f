/*
 * Stand-in for the host platform's string resources: the key from the bundle named after the
 * project (for example bos-kdtx-server.properties), or the default text, formatted with the
 * arguments.
 */
package kd.bos.bundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {
    public static String get(String project, String key, String defaultText, Object... args) {
        String text = defaultText;
        try {
            text = ResourceBundle.getBundle(project).getString(key);
        } catch (MissingResourceException e) {
            // no bundle or no key: the default text stands
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
