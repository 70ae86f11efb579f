/*
 * Builds and sends alarm, warning and notice messages about a distributed transaction's failed or
 * retried commit and rollback. Each public send method exits when alarm messaging is disabled and
 * loads a localized title and content. buildMessage then looks up the transaction's scene to pick
 * channels and recipients. sendMessage drops recipients who have hit the per-window limit kept in
 * a distributed cache, then hands the message to the message center through reflection. Send
 * failures are logged, not thrown, but missing scene data or empty text throws KdtxException from
 * buildMessage.
 */
package kd.bos.kdtx.server.monitor.alarm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.Resources;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.tasks.CommitTask;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 消息发送实现类
 */
public class AlarmUtils {

    private static final String PROJECT_NAME                  = "bos-kdtx-server";
    private static final String MESSAGE_TAG                   = "kdtx-server";
    private static final String ENTITY_NUMBER                 = "biz_scenes";
    /**
     * Action type values the send methods compare against; any other value leaves the content
     * empty or null, which buildMessage rejects when recipients exist.
     */
    public static final String  ACTION_COMMIT                 = "COMMIT";
    public static final String  ACTION_ROLLBACK               = "ROLLBACK";
    /**
     * Cache key prefix with the user id appended, for example kdtx-alarmed-42.
     */
    public static final String  ALARM_PREFIX                  = "kdtx-alarmed-";
    /**
     * Left join, so a transaction with no linked scene still returns a row with null scene
     * columns; only the first row is read.
     */
    private static final String ALARM_SQL                     = "select dts.falarm_type,dts.fnotice_operator,dts.fid,dt.fcreator from t_cbs_dtx_transaction dt "
            + "left join t_cbs_dtx_tx_scenes dts on dt.fscenes_tx_id=dts.fid where dt.fxid=?";

    /**
     * Recipients configured for the scene whose id is fid.
     */
    private static final String ALARM_USER_SQL                = "select dau.fbasedataid from t_cbs_dtx_alarm_user dau where dau.fid=?";

    /**
     * 发送告警消息
     * @param xid 全局事务id
     * @param sceneName 事务场景名称
     * @param actionType 业务类型(COMMIT/ROLLBACK)
     */
    public static void sendAlarmMessage(String xid, String sceneName,String actionType) {
        if(!DtxConfig.isAlarmMessageEnable()){
            return;
        }
        String messageTitle;
        String messageContent = "";
        messageTitle = Resources.get(PROJECT_NAME,"alarmTitle", "");
        // Content is formatted with cluster name, scene name and xid as arguments.
        if (ACTION_COMMIT.equals(actionType)) {
            messageContent = Resources.get(PROJECT_NAME,"commitFailAlarm", "", Instance.getClusterName(),sceneName, xid);
        } else if (ACTION_ROLLBACK.equals(actionType)) {
            messageContent = Resources.get(PROJECT_NAME,"rollbackFailAlarm", "", Instance.getClusterName(),sceneName, xid);
        }
        AlarmMessageInfo alarmMessageInfo = buildMessage(xid, AlarmMessageInfo.TYPE_ALARM, messageTitle, messageContent);
        sendMessage(alarmMessageInfo);
    }

    /**
     * 发送警告消息
     * @param xid 全局事务id
     * @param sceneName 事务场景名称
     * @param actionType 业务类型(COMMIT/ROLLBACK)
     */
    public static void sendWarnMessage(String xid, String sceneName,String actionType) {
        if(!DtxConfig.isAlarmMessageEnable()){
            return;
        }
        String messageTitle;
        String messageContent = null;
        messageTitle = Resources.get(PROJECT_NAME,"warningTitle", "");
        if (ACTION_COMMIT.equals(actionType)) {
            // Warnings also include the configured maximum retry count for the action.
            messageContent = Resources.get(PROJECT_NAME,"commitRetryWarn", "", Instance.getClusterName(),sceneName, xid, TransCoordinatorConfig.getTaskCommitRetryMax());
        } else if (ACTION_ROLLBACK.equals(actionType)) {
            messageContent = Resources.get(PROJECT_NAME,"rollbackRetryWarn", "", Instance.getClusterName(),sceneName, xid, TransCoordinatorConfig.getTaskRollbackRetryMax());
        }
        AlarmMessageInfo alarmMessageInfo = buildMessage(xid, AlarmMessageInfo.TYPE_WARNING, messageTitle, messageContent);
        sendMessage(alarmMessageInfo);
    }

    /**
     * 发送通知消息
     * @param xid 全局事务id
     * @param sceneName 事务场景名称
     * @param actionType 业务类型(COMMIT/ROLLBACK)
     */
    public static void sendNoticeMessage(String xid, String sceneName,String actionType) {
        if(!DtxConfig.isAlarmMessageEnable()){
            return;
        }
        String messageTitle;
        String messageContent = null;
        // Notices reuse the warning title; only their content and type differ.
        messageTitle = Resources.get(PROJECT_NAME,"warningTitle", "");
        if (ACTION_COMMIT.equals(actionType)) {
            messageContent = Resources.get(PROJECT_NAME,"commitRetrySuccess", "", Instance.getClusterName(),sceneName, xid);
        } else if (ACTION_ROLLBACK.equals(actionType)) {
            messageContent = Resources.get(PROJECT_NAME,"rollbackRetrySuccess", "", Instance.getClusterName(),sceneName, xid);
        }
        AlarmMessageInfo alarmMessageInfo = buildMessage(xid, AlarmMessageInfo.TYPE_MESSAGE, messageTitle, messageContent);
        sendMessage(alarmMessageInfo);
    }

    /**
     * Returns an empty map when the transaction has no row, which buildMessage treats as missing
     * configuration.
     */
    private static Map<String, String> getAlarmInfo(String xid) {
        Map<String, String> resultMap = new HashMap<>(3);
        try (DataSet ds = DB.queryDataSet("GetAlarmInfo", DBRoute.base,ALARM_SQL, new Object[]{xid})) {
            if(ds != null && ds.hasNext()){
                Row row = ds.next();
                resultMap.put("alarmType", row.getString("falarm_type"));
                resultMap.put("noticeOperator", row.getString("fnotice_operator"));
                resultMap.put("fid", String.valueOf(row.getLong("fid")));
                resultMap.put("creator", String.valueOf(row.getLong("fcreator")));
            }
        }
        return resultMap;
    }

    private static  List<Long> getAlarmUserIds(String fid) {
        List<Long> ids = new ArrayList<>(6);
        // fid must be numeric text, or Long.parseLong throws NumberFormatException.
        try (DataSet ds = DB.queryDataSet("GetAlarmUserIds", DBRoute.base,ALARM_USER_SQL, new Object[]{Long.parseLong(fid)})) {
            while (ds.hasNext()){
                Row next = ds.next();
                ids.add(next.getLong("fbasedataid"));
            }
        }
        return ids;
    }

    /**
     * Checks run in a fixed order. Missing scene info throws first, and no recipients returns
     * null, which sendMessage skips. Title, content and type are validated only after that, so
     * empty text passes unnoticed when no one would receive it.
     */
    private static AlarmMessageInfo buildMessage(String xid, String type, String messageTitle, String messageContent) {
        AlarmMessageInfo message = new AlarmMessageInfo();
        message.setXid(xid);
        Map<String, String> alarmInfo = getAlarmInfo(xid);
        if (alarmInfo == null || alarmInfo.isEmpty()) {
            throw new KdtxException("Alarm information is not configured, xid is =" + xid);
        }
        //通知渠道构建：消息中心 + 场景配置的告警渠道
        StringBuilder sb = new StringBuilder(AlarmMessageChannels.MCCENTER.getNumber());
        // With alarmType sms the result is mcenter,sms; with none it is just mcenter.
        if(StringUtils.isNotEmpty(alarmInfo.get("alarmType"))){
            sb.append(",").append(alarmInfo.get("alarmType"));
        }
        message.setNotifyType(sb.toString());
        //收件人构建
        List<Long> userIds = getAlarmUserIds(alarmInfo.get("fid"));

        // The creator is added only when the scene's notify-operator flag is 1 and the current
        // user id is not 0; a creator also configured as a recipient then appears twice.
        if("1".equals(alarmInfo.get("noticeOperator")) && RequestContext.get().getCurrUserId() != 0){
            String creator = alarmInfo.get("creator");
            if(StringUtils.isNotEmpty(creator)){
                userIds.add(Long.parseLong(creator));
            }
        }
        if (userIds.isEmpty()) {
            ExceptionLogger.info(CommitTask.class, "The userId of alarm notification is null , xid is ={}", xid);
            return null;
        }
        message.setUserIds(userIds);
        if (StringUtils.isEmpty(messageTitle)) {
            throw new KdtxException("param messageTitle must be not null");
        }
        message.setMessageTitle(new LocaleString(messageTitle));
        if (StringUtils.isEmpty(messageContent)) {
            throw new KdtxException("param messageContent must be not null");
        }
        message.setMessageContent(new LocaleString(messageContent));

        if (StringUtils.isEmpty(type)) {
            throw new KdtxException("param type must be not null");
        }
        message.setAlarmType(type);
        message.setEntityNumber(ENTITY_NUMBER);
        message.setTag(MESSAGE_TAG);
        return message;
    }

    /**
     * Accepts null, as returned by buildMessage when there are no recipients. checkLimit runs
     * before sending, so counters grow even when doSend then fails; exceptions from doSend are
     * logged and swallowed.
     */
    public static void sendMessage(AlarmMessageInfo alarmInfo){
        if(alarmInfo == null){
            return;
        }
        checkLimit(alarmInfo);
        if(CollectionUtils.isEmpty(alarmInfo.getUserIds())){
            ExceptionLogger.info(AlarmUtils.class,"kdtxserver all users have reached the maximum number of times to send");
            return;
        }
        try {
            doSend(alarmInfo);
        } catch (Exception e) {
            ExceptionLogger.error(AlarmUtils.class, "kdtxserver send alarm message error", e);
        }
    }

    /**
     * Allows at most interval messages per user within the window from getAlarmIntervalTime;
     * interval 0 or below disables the limit. Expiry is set only when a key is first created, so
     * the window starts at that user's first message. With interval 3, a user is kept while the
     * stored count is below 3 and dropped once it reaches 3, until the key expires.
     */
    private static void checkLimit(AlarmMessageInfo alarmInfo){
        DistributeSessionlessCache redisCache = getRedisCache();
        List<Long> userIds = alarmInfo.getUserIds();
        int interval = DtxConfig.getAlarmInterval();
        if(interval <= 0){
            return;
        }
        List<Long> removeIds = new ArrayList<>(4);
        for(Long userId : userIds){
            String key = ALARM_PREFIX + userId;
            String timeStr = redisCache.get(key);
            if(StringUtils.isEmpty(timeStr)){
                redisCache.inc(key);
                redisCache.expireAfter(key,DtxConfig.getAlarmIntervalTime());
            }else if(interval > Integer.parseInt(timeStr)){
                redisCache.inc(key);
            }else{
                removeIds.add(userId);
            }
        }
        // Builds a new list rather than mutating the old one, so the list held by the caller is
        // left unchanged.
        alarmInfo.setUserIds(userIds.stream().filter(o -> !removeIds.contains(o)).collect(Collectors.toList()));
    }

    /**
     * 消息中心服务发送
     * @param alarmMessageInfo
     * @throws Exception
     */
    private static void doSend(AlarmMessageInfo alarmMessageInfo) throws Exception {
        // Classes are resolved by name at run time; if they are absent the ClassNotFoundException
        // reaches sendMessage and is logged.
        Class<?> msgSendService = Class.forName("kd.bos.servicehelper.workflow.MessageCenterServiceHelper");
        Class<?> clazz = Class.forName("kd.bos.workflow.engine.msg.info.MessageInfo");
        Object obj = clazz.newInstance();
        Method setTypeMethod = clazz.getMethod("setType",String.class);
        setTypeMethod.invoke(obj,alarmMessageInfo.getAlarmType());
        Method setMessageTitleMethod = clazz.getMethod("setMessageTitle",ILocaleString.class);
        setMessageTitleMethod.invoke(obj,alarmMessageInfo.getMessageTitle());
        Method setMessageContentMethod = clazz.getMethod("setMessageContent",ILocaleString.class);
        setMessageContentMethod.invoke(obj,alarmMessageInfo.getMessageContent());
        Method setUserIdsMethod = clazz.getMethod("setUserIds",List.class);
        setUserIdsMethod.invoke(obj,alarmMessageInfo.getUserIds());
        Method setEntityNumberMethod = clazz.getMethod("setEntityNumber",String.class);
        setEntityNumberMethod.invoke(obj,alarmMessageInfo.getEntityNumber());
        Method setTagMethod = clazz.getMethod("setTag",String.class);
        setTagMethod.invoke(obj,alarmMessageInfo.getTag());
        Method setNotifyTypeMethod = clazz.getMethod("setNotifyType",String.class);
        setNotifyTypeMethod.invoke(obj,alarmMessageInfo.getNotifyType());
        Method setPubaccNumberMethod = clazz.getMethod("setPubaccNumber",String.class);
        // Every message goes out under the fixed public account number systempubacc.
        setPubaccNumberMethod.invoke(obj,"systempubacc");

        Method sendMessageMethod = msgSendService.getMethod("sendMessage",clazz);
        // Static method, hence the null target.
        sendMessageMethod.invoke(null,obj);
    }

    private static DistributeSessionlessCache getRedisCache(){
        // All counters live in the kdtx region of the distributed cache, so limits are shared by
        // every process using that cache.
        return  CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("kdtx");
    }

}
