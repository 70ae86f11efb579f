/*
 * Runs an abstract per-account task while holding a Redis lock, so that at most one holder of the
 * lock key runs it until the lock expires. The run method names the thread and checks the key. It
 * then takes the lock with an atomic SET NX EX that stores a fresh holder id, loads every account
 * of the current environment, and for each one builds a RequestContext, probes the transaction
 * table and calls execute. At the end it releases the lock with a compare-and-delete script.
 * setLockKey and setThreadName must be called before run.
 */
package kd.bos.kdtx.server.tasks.template;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

/**
 * 任务锁定模板
 **/
public abstract class LockTemplate implements Runnable {

    /**
     * Shared across the per-account loop in run(); it is replaced for each account and nulled in
     * the finally block, which also ends the account's thread lifecycle, so it only holds a value
     * while one account is being handled.
     */
    private  RequestContext context = null;

    /**
     * Applied to the current thread at the start of run; Thread.setName rejects null, so this must
     * be set first.
     */
    private String threadName;
    //锁的key
    private String lockKey;
    // 锁的Id
    private String lockId;
    //redis锁的命令参数
    private static final String NXXX = "NX";

    /**
     * EX makes the TransCoordinatorConfig.getTaskLockTimeout() value a time in seconds, so a lock
     * left by a crashed holder expires on its own.
     */
    private static final String EXPX = "EX";

    /**
     * SET replies "OK" only when it wrote the key; with NX, an existing key gives a null reply
     * instead.
     */
    private static final String SET_SUCCESS = "OK";

    /**
     * Region name whose sessionless config key getRedisUrl checks before the default one.
     */
    private static final String REDIS_REGION = "kdtx";


    /**
     * If this is empty when run starts, run logs an error and returns without locking.
     */
    protected void setLockKey(String key){
        this.lockKey = key;
    }

    protected void setThreadName(String name){
        this.threadName = name;
    }

    /**
     * 在每个账套的上下文中执行的任务
     */
    protected abstract void execute();


    @Override
    public void run(){
        Thread.currentThread().setName(this.threadName);
        //参数检查
        if(StringUtils.isEmpty(this.lockKey)){
            ExceptionLogger.error(LockTemplate.class, "lockKey is null. task ");
            return;
        }

        //redis-加锁
        boolean ret=lock();
        // The early returns below still pass through finally, and unLock runs only when ret shows
        // the lock was taken.
        try{
            if(!ret){
                return;
            }
            //获取所有账套
            List<Account> accounts;
            try {
                accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            }catch (Exception e){
                // If the account list cannot be loaded, the run is logged and ends, and the lock is
                // still released in finally.
                ExceptionLogger.error(LockTemplate.class, "get all accounts error.", e);
                return;
            }
            // Accounts run one after another on this thread; an exception thrown by execute leaves
            // forEach, is logged at the outer catch, and skips the remaining accounts.
            accounts.forEach( account ->{
                //设置上下文
                ThreadLifeCycleManager.start();
                try {
                    context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    context.setTraceId(getTraceId());
                    // 检查事务表是否可用
                    String selectSql = "SELECT TOP 1 fid FROM t_cbs_dtx_transaction";

                    // The empty body means the query only tests that the table can be read; on
                    // failure the return leaves this lambda, so only this account is skipped.
                    try(DataSet ds = DB.queryDataSet("LockTemplate", DBRoute.base,selectSql,null)){
                    }catch (Exception e){
                        ExceptionLogger.info(LockTemplate.class,"check table t_cbs_dtx_transaction error",e);
                        return;
                    }
                    //执行方法。
                    execute();
                }finally{
                    //清空上下文
                    context = null;
                    ThreadLifeCycleManager.end();
                }
            } );
        }catch (Exception e){
            ExceptionLogger.error(LockTemplate.class,"task lock error.",e);
        }finally{
            if(ret){
                unLock();
            }
        }
    }

    /**
     * 获取redis锁
     */
    private boolean lock(){
        //生成锁的id
        generateLockId();
        //获取redisClient
        JedisClient jedis = getJedisClient();
        try {
            // A single atomic command creates the key only if it is absent and sets its expiry
            // together with it, so no key is ever left without a timeout.
            String ret = jedis.set(this.lockKey, this.lockId, NXXX, EXPX,TransCoordinatorConfig.getTaskLockTimeout());
            if(!SET_SUCCESS.equals(ret)){
               return false;
            }
            return true;
        }catch (Exception e){
            ExceptionLogger.error(LockTemplate.class,"setnx error. ",e);
            return false;
        }finally {
            // The connection is closed whether SET succeeded, failed or threw.
            if(jedis != null){
                jedis.close();
            }
        }

    }

    /**
     * 删除redis锁
     */
    private void unLock(){
        //redis 执行lua脚本，原子性保证
        String lua="if redis.call('get',KEYS[1]) == ARGV[1] then return redis.call('del',KEYS[1]) else return 0 end";
        //获取redisClient
        JedisClient jedis = getJedisClient();
        long ret = 0L;
        try {
            // The script deletes the key only while it still holds this run's lockId. If the lock
            // expired and another holder took it, that holder's key stays, and the script returns
            // 0 instead of 1.
            ret=(Long)jedis.eval(lua,1,this.lockKey,this.lockId);
        }catch (Exception e){
            ExceptionLogger.error(LockTemplate.class,"redis execute eval: unLock error. ",e);
        }finally {
            if(jedis != null){
                jedis.close();
            }
        }
        // ret stays 0 both when eval threw and when the key no longer matched, so both cases give
        // this warning.
        if (ret == 0L){
            ExceptionLogger.warn(LockTemplate.class,"unlock failed.");
        }
    }

    /**
     * 获取redisClient
     */
    private JedisClient getJedisClient(){
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    /**
     * Reads the region-specific system property and falls back to the default sessionless key; the
     * result is null when neither is set.
     */
    private String  getRedisUrl() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }

    /**
     * 生成锁的id
     */
    private void generateLockId() {
        // If the local host cannot be resolved, the literal stays, and the UUID still keeps the id
        // unique.
        String hostName = "hostname";
        try {
            InetAddress ia = InetAddress.getLocalHost();
            hostName = ia.getHostName();
        } catch (UnknownHostException e) {
            ExceptionLogger.error(LockTemplate.class, "InetAddress getLocalHost error.", e);
        }
        String uuid = UUID.randomUUID().toString();
        // For example, host node1 gives "node1-" followed by a random UUID; each lock() call makes
        // a new id, so unLock matches only the latest acquisition.
        this.lockId = hostName + '-' + uuid;
    }

    private String getTraceId() {
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        // Both a null and an empty ("") trace id lead to a new one being created.
        if(traceId == null ||traceId.length() ==0){
            // 当前没有traceID时生成新的traceID
            traceId = TraceIdUtil.createTraceIdString();
        }
        return traceId;
    }
}
