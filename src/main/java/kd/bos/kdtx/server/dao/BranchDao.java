/*
 * Answers questions about the branch rows of a global transaction with fixed, parameterized SQL on
 * t_cbs_dtx_branch. count returns the integer in the first column of the first row, exist reports
 * whether any row matches an xid and sequence, and each public method only picks which statement
 * to run. getTxInfoByBranchId joins to t_cbs_dtx_transaction to map one branch id to its
 * transaction's xid and type.
 */
package kd.bos.kdtx.server.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.entity.TxInfo;

public class BranchDao {

    private final static String COUNT_SQL = "select count(*) from t_cbs_dtx_branch  where fxid=?";

    /**
     * Counts only the rows whose fstatus is 4; committed adds the same filter to the
     * xid-and-sequence lookup.
     */
    private final static String COMMIT_COUNT_SQL = "select count(*) from t_cbs_dtx_branch  where fxid=? and fstatus=4";

    private final static String EXIST_SQL = "select fid from t_cbs_dtx_branch where fxid = ? AND fseq = ?";

    private final static String HAS_COMMITED_SQL = "select fid from t_cbs_dtx_branch where fxid = ? AND fseq = ? and fstatus=4";

    private final static String QUERY_TX_BY_BRANCH_ID_SQL =  "select tr.fxid,tr.ftx_type  from t_cbs_dtx_transaction tr join t_cbs_dtx_branch br on tr.fxid=br.fxid where br.fbranch_id=?";

    public static int getCount(String xid) {
        return count(xid, COUNT_SQL);
    }

    public static boolean registered(String xid, long seq) {
        return exist(xid, seq, EXIST_SQL);
    }

    public static boolean committed(String xid, long seq) {
        return exist(xid, seq, HAS_COMMITED_SQL);
    }

    public static int getCommitCount(String xid) {
        return count(xid, COMMIT_COUNT_SQL);
    }

    private static int count(String xid, String sql) {
        // The count stays 0 only when the result set has no row at all.
        return DB.query(DBRoute.basedata, sql, new Object[]{xid}, resultSet -> {
            int count=0;
            if(resultSet.next()){
                count = resultSet.getInt(1);
            }
            return count;
        });
    }

    private static boolean exist(String xid, long seq, String sql) {
        // Runs on DBRoute.base. The result is true as soon as one row matches, and the fid value
        // itself is never read.
        return DB.query(DBRoute.base, sql, new Object[]{xid,seq}, resultSet -> {
            return resultSet.next();
        });
    }

    /**
     * Returns a TxInfo from the first matching row, or null when no branch has this id.
     */
    public static TxInfo getTxInfoByBranchId(String branchId) {
        return DB.query(DBRoute.basedata, QUERY_TX_BY_BRANCH_ID_SQL, new Object[]{branchId}, resultSet -> {
                if (resultSet.next()){
                    TxInfo txInfo = new TxInfo();
                    txInfo.setFxid(resultSet.getString(1));
                    txInfo.setFtxType(resultSet.getInt(2));
                    return txInfo;
                }
            return null;
        });
    }
}
