/*
 * Maps an action type to a SimpleAction. Only TX_COMMIT has one; any other type throws
 * KdtxException. Commit handles branches one after another in list order. The first exception
 * stops the loop, so later branches are not sent.
 */
package kd.bos.kdtx.sdk.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.Attachment;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.service.SimpleAction;

/**
 * The actions on reliable message (SIMPLEEC) branches. Commit sends each branch to its participant
 * again.
 */
public class SimpleActionFactory {

    private static final SimpleAction COMMIT = SimpleActionFactory::commit;

    public static SimpleAction getActionInstance(ActionType actionType) {
        if (actionType != ActionType.TX_COMMIT) {
            throw new KdtxException("no simple action for " + actionType);
        }
        return COMMIT;
    }

    private static void commit(Map<String, Object> dto, List<DtxParas> dtxParas) throws Exception {
        for (DtxParas paras : dtxParas) {
            // Each branch gets a fresh Attachment holding only the dto's serializer, which
            // replaces any attachment it had.
            Attachment attachment = new Attachment();
            attachment.setSerializer((String) dto.get("serializer"));
            paras.setAttachment(attachment);
            InvokerFactory.getTCCInvoker(InvokeType.BRANCH_COMMIT).doInvoke(paras);
        }
    }
}
