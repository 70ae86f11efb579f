/*
 * Sends SMS alarms to a configured phone list plus caller-supplied phones, and uses expiring Redis
 * keys to hold back repeat alerts to the same phone. doAlarm first resolves the recipients with
 * getNotifyPhone, which drops any phone whose key is still live in timeCache. It then builds the
 * provider settings with getSmsApiConfig and hands both to SmsUtils. After a successful send it
 * writes one key per recipient, with the configured interval as its lifetime. The Redis client is
 * created once per instance, using the kdtx-specific sessionless cache URL or else the generic
 * one.
 */
package kd.bos.kdtx.server.monitor.alarm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.monitor.alarm.AlarmActionService;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

/**
 * 短信告警通知实现
 * 
 */
public class SmsActionServiceImpl implements AlarmActionService{

	public static final String CONFIG_SMS = "kdtx.alarm.smsconfig";
	public static final String CONFIG_PHONE = "kdtx.alarm.phone";
	/**
	 * When this system property is exactly "true", doAlarm sends nothing and still returns true.
	 */
	public static final String CONFIG_PHONE_DISABLE = "kdtx.alarm.disable";

	/**
	 * With the default of 0, no suppression keys are written, so every alarm reaches every phone.
	 */
	public static final int INTERVAL_DEFAULT = 0;
	public static final String INTERVAL = "kdtx.alarm.interval";
	public static final String PHONE_PREFIX = "kdtx-alarmed-phone-";

	/**
	 * Built when the instance is constructed; the URL comes from getRedisUrl and is null if
	 * neither cache property is set.
	 */
	private JedisClient timeCache = getJedisClient();
	@Override
	public boolean doAlarm(String phones, String message) {
		// Any failure while resolving phones, loading config or sending is logged and yields
		// false. Phones are marked as alerted only after the send succeeds.
		boolean success = true;
		try {
			if(!"true".equals(System.getProperty(CONFIG_PHONE_DISABLE, "false"))) {
				phones = getNotifyPhone(phones);
				SmsUtils.sendSmsMessage(phones, message, getSmsApiConfig());
				int time = Integer.getInteger(INTERVAL, INTERVAL_DEFAULT);
				// This is the already filtered list, so only phones that were actually sent to get
				// a key; the key's value is just the phone, because only its presence is checked.
				for (String phone : phones.split(";")) {
					if (time > 0 && !StringUtils.isEmpty(phone)) {
						timeCache.setex(PHONE_PREFIX + phone, time, phone);
					}
				}
			}
		} catch (Exception e) {
			ExceptionLogger.error(SmsActionServiceImpl.class, "kdtx-Error when send sms alarm.", e);
			success = false;
		}
		return success;
	}

	/**
	 * Merges the property list with the argument and skips blank or suppressed entries. Example:
	 * property "111;222" and argument "333, 444" give "111;222;333;;444". If 222 has a live key,
	 * the result is "111;333;444". A separator is added only when the entry is not the last one,
	 * so skipping the last entry leaves a trailing ";".
	 */
	private String getNotifyPhone(String phones) {
		String rootPhone = System.getProperty(CONFIG_PHONE, "");
		if(StringUtils.isNotEmpty(phones)) {
			phones = phones.replace(",", ";").replace(" ", ";");
			rootPhone = rootPhone + ";" + phones;
		}
		StringBuilder validPhone = new StringBuilder();
		if(StringUtils.isNotEmpty(rootPhone)) {
			String[] ps = rootPhone.split(";");
			for(int i = 0; i < ps.length; i++) {
				if(!StringUtils.isEmpty(ps[i]) && StringUtils.isEmpty(timeCache.get(PHONE_PREFIX + ps[i]))) {
					validPhone.append(ps[i]);
					if(i < ps.length-1) {
						validPhone.append(";");
					}

				}
			}
		}
		return validPhone.toString();
	}

	/**
	 * A non-empty system property takes precedence over the classpath properties file. A load
	 * failure is only logged, which leaves the map empty. Keys containing "clientPwd" are
	 * decrypted, and the "kd.sms." prefix is stripped, so "kd.sms.apiUrl" becomes the "apiUrl"
	 * that SmsUtils reads.
	 */
	private Map<String,String> getSmsApiConfig(){
		Map<String,String> smsConfig = new HashMap<>();
		//首先从zk上读取配置文件
		Map<String, String> tempMap;
		String providers = System.getProperty(CONFIG_SMS, "");
		if(StringUtils.isNotEmpty(providers)) {
			tempMap = zkConfigConvertMap(providers);
		}else{
			tempMap = new HashMap<>();
			InputStream inputStream = null;
			try {
				Properties prop = new Properties();
				// A missing resource yields a null stream, and Properties.load then throws; that
				// lands in the catch and leaves the map empty.
				inputStream = getClass().getClassLoader().getResourceAsStream("kdtxSmsConfig.properties");
				prop.load(inputStream);
				for (Iterator<String> it = prop.stringPropertyNames().iterator(); it.hasNext(); ) {
					String key = it.next();
					tempMap.put(key, prop.getProperty(key));
				}
			} catch (Exception ex) {
				ExceptionLogger.error(SmsActionServiceImpl.class, "kdtx-Error when load config from kdtxSmsConfig.properties: " + ex.getMessage());
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						ExceptionLogger.error(SmsActionServiceImpl.class, "kdtx-Error when load config from kdtxSmsConfig.properties: " + e.getMessage());
					}
				}
			}
		}

		if(tempMap != null) {
			//解密
			for(Map.Entry<String ,String> entry : tempMap.entrySet()) {
				//此处需要对kd.sms.clientPwd 进行解密
				String value;
				if(entry.getKey().contains("clientPwd")) {
					value = EncrypterFactory.getEncrypter().decode(entry.getValue());
				}else{
					value = entry.getValue();
				}
				smsConfig.put(entry.getKey().replace("kd.sms.", ""), value);
			}
		}
		return smsConfig;
	}

	/**
	 * Parses text such as "kd.sms.apiUrl=u,kd.sms.clientID=c". Newlines are removed and entries
	 * are split on commas, so no key or value can hold a comma.
	 */
	private Map<String,String> zkConfigConvertMap(String providers) {
		Map<String,String> map = new HashMap<>(8);
		Pattern pattern = Pattern.compile(",");
		String[] entries = pattern.split(providers.replace("\n", ""));
		for(int i =0; i < entries.length; i++)
		{
			String key;
			String value;

			if(entries[i].contains("kd.sms.clientPwd")) {
				key = "kd.sms.clientPwd";
				// 17 is the length of "kd.sms.clientPwd=", so the password is taken whole even if
				// it contains "=". Other entries split at their first "=", so a value may hold "="
				// or be empty.
				value = entries[i].substring(17);
			}else {
				// An entry without "=" has no second element, so the next line throws; that
				// propagates to doAlarm, which logs it and returns false.
				String[] keyValue = entries[i].split("=", 2);
				key = keyValue[0];
				value = keyValue[1];
			}
			map.put(key, value);
		}
		return map;
	}

	private JedisClient getJedisClient(){
		return RedisFactory.getJedisClient(getRedisUrl());
	}

	/**
	 * Prefers the kdtx-specific sessionless cache key and falls back to the default key only when
	 * the first is unset.
	 */
	private String getRedisUrl(){
		String configKey = CacheConfigKeys.getSessionlessConfigKey("kdtx");
		String url = System.getProperty(configKey);
		if(url==null){
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}
		return url;
	}

}
