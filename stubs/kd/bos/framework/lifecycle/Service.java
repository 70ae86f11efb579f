/* Stand-in for the host platform's service lifecycle, which starts the services of a plug-in. */
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    void start();

    void stop();

    boolean isStarted();
}
