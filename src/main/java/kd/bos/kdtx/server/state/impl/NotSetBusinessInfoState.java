/*
 * Records business ids for a transaction code. saveTx looks up the scene row for the code in
 * TcContext and passes it to the inherited saveBusinessInfo, but only when the context holds
 * business ids. If no scene row matches, the object passed on has no id or business type rather
 * than being null.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class NotSetBusinessInfoState extends BaseTcAdapter {
    private static final Log logger = LogFactory.getLog(NotSetBusinessInfoState.class);

    @Override
    public void saveTx() throws Exception {
        String txCode = TcContext.get().getTxCode();
        Object[] queryParams = new Object[] {txCode};
        TxSceneInfo txSceneInfo = DB
                .query(DBRoute.base, "SELECT fid,fbusiness_type FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", queryParams, rs -> {
                    TxSceneInfo info = new TxSceneInfo();
                    if (rs.next()) {
                        info.setId(rs.getString("fid"));
                        info.setBusinessType(rs.getString("fbusiness_type"));

                    }
                    return info;
                });
        // 记录业务唯一标识
        if (!CollectionUtils.isEmpty(TcContext.get().getContextBusinessIds())) {
            saveBusinessInfo(txSceneInfo);
        }

    }
}
