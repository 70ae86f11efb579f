/*
 * A lifecycle service named tcc-check-service; its start only prints a message to standard output,
 * stop does nothing, and isStarted always reports false.
 */
package kd.bos.kdtx.server.service;

import kd.bos.framework.lifecycle.Service;

public class CheckService implements Service {
    @Override
    public String getName() {
        return "tcc-check-service";
    }

    @Override
    public void start() {
        System.out.println("checking..");
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }

}
