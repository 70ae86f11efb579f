/*
 * Tests the SMS alarm action against a local HTTP server, and the factory that picks the alarm
 * action type. The /sms handler parses each form-encoded body into a map, stores the request's URL
 * query with it, and answers 500 when that query is exactly "fail", 200 otherwise. configure
 * writes the SMS settings property pointing at that server; tests add the phone and interval
 * properties, and the after-each hook clears all three and stops the server.
 */
package kd.bos.kdtx.server.monitor.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.kdtx.server.monitor.alarm.impl.EmailActionServiceImpl;
import kd.bos.kdtx.server.monitor.alarm.impl.SmsActionServiceImpl;

class AlarmActionServiceTest {

    /**
     * A thread-safe list, because the handler adds to it on the server's threads while the test
     * thread reads it.
     */
    private final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();

    private HttpServer smsApi;

    @BeforeEach
    void startSmsApi() throws Exception {
        // Port 0 takes any free port; configure reads the real port back from getAddress.
        smsApi = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        smsApi.createContext("/sms", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    // A limit of 2 splits at the first '=' only, so any '=' inside a value stays
                    // part of it.
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                // String.valueOf turns a request with no query into the text "null".
                form.put("query", String.valueOf(exchange.getRequestURI().getQuery()));
                posted.add(form);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders("fail".equals(exchange.getRequestURI().getQuery()) ? 500 : 200, -1);
            exchange.close();
        });
        smsApi.start();
    }

    @AfterEach
    void stopSmsApi() {
        smsApi.stop(0);
        System.clearProperty(SmsActionServiceImpl.CONFIG_SMS);
        System.clearProperty(SmsActionServiceImpl.CONFIG_PHONE);
        System.clearProperty(SmsActionServiceImpl.INTERVAL);
    }

    private void configure(String query) {
        // Settings are comma-separated key=value pairs: the query is appended to the API URL so
        // the handler can see it, the password goes in Base64 and must arrive decoded in the form,
        // and proxyHost is left empty.
        System.setProperty(SmsActionServiceImpl.CONFIG_SMS, "kd.sms.apiUrl=http://localhost:" + smsApi.getAddress().getPort() + "/sms" + query
                + ",kd.sms.clientID=client,kd.sms.clientPwd=" + Base64.getEncoder().encodeToString("s3cret=".getBytes(StandardCharsets.UTF_8))
                + ",kd.sms.smsCode=code,kd.sms.signature=sign,kd.sms.countryCode=86,kd.sms.proxyHost=");
    }

    private static String phone() {
        // An 11-digit number starting 139: 10_000_000 plus 0 to 89_999_998 always gives eight more
        // digits, so each test has its own phones and no earlier alarm's interval applies to them.
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    }

    @Test
    void smsPostsTheFormToTheConfiguredApiForEveryPhoneNotAlertedInTheInterval() {
        configure("?tenant=t1");
        String root = phone();
        String first = phone();
        String second = phone();
        System.setProperty(SmsActionServiceImpl.CONFIG_PHONE, root);
        System.setProperty(SmsActionServiceImpl.INTERVAL, "60");
        SmsActionServiceImpl sms = new SmsActionServiceImpl();

        // The second alarm to first falls within the 60 interval, so it is not posted yet still
        // returns true; only one form arrives.
        assertTrue(sms.doAlarm(first + "," + second, "transaction 1 failed"));
        assertTrue(sms.doAlarm(first, "transaction 2 failed"));

        assertEquals(1, posted.size());
        Map<String, String> form = posted.get(0);
        // The configured root phone comes first, then the alarm's phones, joined with ';'.
        assertEquals(root + ";" + first + ";" + second, form.get("phone"));
        assertEquals("transaction 1 failed", form.get("content"));
        assertEquals("client", form.get("client_id"));
        assertEquals("s3cret=", form.get("client_secret"));
        assertEquals("code", form.get("smscode"));
        assertEquals("86", form.get("country_code"));
        assertEquals("tenant=t1", form.get("query"));
    }

    @Test
    void smsFailsWhenTheApiDoesNotAnswer200AndTheNextAlarmStillReachesThePhone() {
        configure("?fail");
        System.setProperty(SmsActionServiceImpl.INTERVAL, "60");
        String phone = phone();
        SmsActionServiceImpl sms = new SmsActionServiceImpl();

        // A 500 answer makes doAlarm return false, and the failed send does not start the
        // interval: after repointing to the plain URL the same phone is posted again.
        assertFalse(sms.doAlarm(phone, "transaction failed"));
        configure("");
        assertTrue(sms.doAlarm(phone, "transaction failed"));

        assertEquals(2, posted.size());
        assertEquals(phone, posted.get(1).get("phone"));
    }

    @Test
    void smsThroughAProxyThatNeverAnswersTimesOut() throws Exception {
        // A socket that accepts connections but never answers; as the proxy it keeps the request
        // waiting until the service's own timeout ends it.
        try (ServerSocket silentProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            configure("");
            System.setProperty(SmsActionServiceImpl.CONFIG_SMS, System.getProperty(SmsActionServiceImpl.CONFIG_SMS)
                    + ",kd.sms.proxyHost=localhost,kd.sms.proxyPort=" + silentProxy.getLocalPort() + ",kd.sms.proxyScheme=http");

            // The test fails if doAlarm takes longer than 30 seconds, and the call must return
            // false.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertFalse(new SmsActionServiceImpl().doAlarm(phone(), "transaction failed")));
        }
    }

    @Test
    void theFactoryGivesTheServiceOfTheConfiguredTypeAndFollowsItsChange() {
        // With no type property the factory gives the SMS service; it reads the property on each
        // call, so setting and clearing it switches the type and back.
        assertInstanceOf(SmsActionServiceImpl.class, AlarmActionServiceFactory.getAlarmService());
        System.setProperty("tcc.alarm.actiontype", "email");
        try {
            assertInstanceOf(EmailActionServiceImpl.class, AlarmActionServiceFactory.getAlarmService());
        } finally {
            System.clearProperty("tcc.alarm.actiontype");
        }
        assertInstanceOf(SmsActionServiceImpl.class, AlarmActionServiceFactory.getAlarmService());
    }
}
