/*
 * Collects registry settings as string pairs in an insertion-ordered map and turns them into JSON
 * through JsonUtils. One static factory fills the interface and implementation class names, the
 * other fills the branch dispatch interface with timeout and retries read from DtxConfig. The
 * setters add or overwrite single keys, and toString serializes whatever is in the map at that
 * moment.
 */
package kd.bos.kdtx.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * A service's registry config, handed to the platform's service registry as JSON.
 */
public class MServiceRegisterConfig {

    /**
     * LinkedHashMap keeps keys in put order, so the JSON lists them in the order the factories and
     * setters added them.
     */
    private final Map<String, String> config = new LinkedHashMap<>();

    public static MServiceRegisterConfig getMServiceServiceConfig(String interfaceName, String implClassName) {
        MServiceRegisterConfig registerConfig = new MServiceRegisterConfig();
        registerConfig.config.put("interfaceName", interfaceName);
        registerConfig.config.put("implClassName", implClassName);
        return registerConfig;
    }

    /**
     * The coordinator's config to call the participants' branch dispatch service.
     */
    public static MServiceRegisterConfig getTCCBranchDispatchServiceConsumerConfig() {
        // This config has no implClassName key, only the interface name, timeout and retries.
        MServiceRegisterConfig registerConfig = new MServiceRegisterConfig();
        registerConfig.config.put("interfaceName", DtxBranchDispatchService.class.getName());
        // With no system properties set this writes "30000" for timeout and "3" for retries, read
        // fresh from system properties on each call.
        registerConfig.setServiceTimeout(Integer.toString(DtxConfig.getTxCommitTimeout()));
        registerConfig.setServiceRetries(Integer.toString(DtxConfig.getTxCommitRetries()));
        return registerConfig;
    }

    /**
     * put replaces any earlier value under the same key, so the last call wins.
     */
    public void setServiceTimeout(String timeout) {
        config.put("timeout", timeout);
    }

    public void setServiceRetries(String retries) {
        config.put("retries", retries);
    }

    public void setAppId(String appId) {
        config.put("appId", appId);
    }

    @Override
    public String toString() {
        // Serializes on every call, so a setter used after an earlier toString shows up in the
        // next one.
        return JsonUtils.getParasStr(config);
    }
}
