/*
 * Sends one SMS as an HTTP form POST to the provider URL taken from the config map, with 3 s
 * connect and 5 s read timeouts and an optional proxy. sendSmsMessage maps the config entries
 * apiUrl, clientID, clientPwd, smsCode, signature and countryCode onto form fields, together with
 * the phone string and message text. SmsActionServiceImpl calls it with an already decrypted
 * password and a semicolon-joined phone list. A status other than 200 becomes a RuntimeException
 * carrying a localized message.
 */
package kd.bos.kdtx.server.monitor.alarm.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.api.Probe;
import kd.bos.bundle.Resources;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class SmsUtils {

    //连接超时（毫秒）
    public static final int CONNECT_TIMEOUT = 3000;
    //读取超时（毫秒）
    public static final int READ_TIMEOUT = 5000;

    public static void sendSmsMessage(String phone, String message, Map<String,String> smsConfig) throws IOException {
        // The length test applies to the whole joined string, not to each number. A blank or short
        // string returns without error, so the caller treats it as sent.
        if(StringUtils.isEmpty(phone) || phone.length() < 11) {//手机号码至少11位
            return;
        }
        String smsApiUrl = smsConfig.get("apiUrl");
        String clientID = smsConfig.get("clientID");
        String clientSecret = smsConfig.get("clientPwd");
        String smsCode = smsConfig.get("smsCode");
        String signature = smsConfig.get("signature");
        String countryCode = smsConfig.get("countryCode");

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientID);
        params.put("client_secret", clientSecret);
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("content", message);
        params.put("signature", signature);
        params.put("country_code", countryCode);

        String encoding = "UTF-8";

        //建立连接
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(READ_TIMEOUT).build();
        // A new client is built for every message and is closed with its response after the send.
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
        HttpPost post = new HttpPost(smsApiUrl);

        //设置发送参数
        List<BasicNameValuePair> parameters = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Missing config entries are sent as empty fields rather than being dropped from the
            // form.
            if (value == null) {
                value = "";
            }
            BasicNameValuePair pair = new BasicNameValuePair(name, value);
            parameters.add(pair);
        }
        UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameters, encoding);
        post.setEntity(encodedFormEntity);

        //如果配置了代理，需要设置代理
        String host = smsConfig.get("proxyHost");
        if (StringUtils.isNotEmpty(host)) {
            String portString = smsConfig.get("proxyPort");
            // The proxy is used only when both a host and a numeric port are set. A null scheme is
            // accepted by HttpHost, which then defaults to http.
            if (StringUtils.isNumericString(portString)) {

                String scheme = smsConfig.get("proxyScheme");
                HttpHost proxy = new HttpHost(host, Integer.parseInt(portString), scheme);
                // This per-request config replaces the default one, so it copies the 3s/5s
                // timeouts along with the proxy.
                post.setConfig(RequestConfig.copy(config).setProxy(proxy).build());
            }

        }

        Probe.touch("http");
        //发送请求
        try (client; CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException(
                    Resources.get("bos-util", "SmsUtil_0", "send sms fail", new Object[0]) + "：" + response.toString());
            }
        }
    }

}
