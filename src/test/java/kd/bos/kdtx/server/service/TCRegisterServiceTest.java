/*
 * Checks that starting TCRegisterService with kdtx.server set to true registers
 * TxDispatchServiceImpl as the transaction dispatch service under the app id and adds a consumer
 * config for the branch dispatch service. The property is cleared in the finally so later tests
 * don't run as the server.
 */
package kd.bos.kdtx.server.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;

class TCRegisterServiceTest {

    @Test
    void startOnTheDtxServerRegistersTheDispatchServiceAndTheBranchConsumer() {
        System.setProperty("kdtx.server", "true");
        try {
            new TCRegisterService().start();
        } finally {
            System.clearProperty("kdtx.server");
        }

        assertInstanceOf(TxDispatchServiceImpl.class,
                ServiceRegister.lookup(DtxTxDispatchService.class.getSimpleName(), AppInfo.APP_ID.getName()));
        assertNotNull(ServiceRegister.getConsumerConfig(DtxBranchDispatchService.class.getSimpleName()));
    }
}
