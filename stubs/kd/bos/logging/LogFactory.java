/* Stand-in for the host platform's logging: loggers over java.util.logging. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
