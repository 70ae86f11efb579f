package kd.bos.kdtx.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * A business app's branch dispatch service: records each call as "commit:resource" or
 * "rollback:resource" (with "<-last" when the previous branch's return came along), fails for the
 * resources in FAILING, and returns the resource as its result.
 */
public class TestParticipant implements DtxBranchDispatchService {

    /**
     * The collections are concurrent because the coordinator may call the participant off the test
     * thread, while tests read the records on it.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static final Set<String> FAILING = ConcurrentHashMap.newKeySet();

    @Override
    public DtxResponse commit(DtxParas paras) {
        return call("commit", paras);
    }

    @Override
    public DtxResponse rollback(DtxParas paras) {
        return call("rollback", paras);
    }

    private DtxResponse call(String kind, DtxParas paras) {
        // lastReturn holds the serialized DtxResponse of the previous branch.
        String last = paras.getLastReturn() == null ? "" : "<-" + ((DtxResponse) JsonUtils.deSerialization(paras.getLastReturn())).getResult();
        CALLS.add(kind + ":" + paras.getResource() + last);
        // The call is recorded before refusing, so refused calls also appear in CALLS.
        if (FAILING.contains(paras.getResource())) {
            throw new IllegalStateException("participant refuses " + paras.getResource());
        }
        DtxResponse response = new DtxResponse();
        // The result is the resource, so the next branch's record shows which branch came before
        // it.
        response.setResult(paras.getResource());
        return response;
    }
}
