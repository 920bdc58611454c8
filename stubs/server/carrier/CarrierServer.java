// Stand-in for the carrier's API servers (service.carrier.example, my.carrier.example), which can't be
// reached here: an HTTPS server on 127.0.0.1:443 answering from stubs/carrier-data.json, changing that
// data (in memory) on UpdatePassword, UpdateProfile and DeleteProfile. The hosts file and trust store
// that surefire's argLine names point the carrier's names and certificate at it.
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CarrierServer {
    private static final String STUBS = System.getProperty("carrier.stubs", "stubs");
    private static CarrierServer running;

    private final HttpsServer server;
    private JSONObject data;
    /** Bodies that a test's own call sets, each sent once in place of a path's next reply (a broken server). */
    public final Map<String, String> brokenReplies = new ConcurrentHashMap<>();
    /** Paths whose next reply a test's own call turns into a server error (HTTP 500), after the request is handled. */
    public final Set<String> failedReplies = ConcurrentHashMap.newKeySet();
    /** How many requests each path has had since the start. */
    public final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();

    private CarrierServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS + "/carrier.p12")) {
            keyStore.load(in, "carrier".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "carrier".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process, and (re)loads its data from the data file. */
    public static synchronized CarrierServer start() throws Exception {
        if (running == null) {
            running = new CarrierServer();
        }
        running.brokenReplies.clear();
        running.failedReplies.clear();
        running.requestCounts.clear();
        running.reset();
        return running;
    }

    public synchronized void reset() throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(STUBS + "/carrier-data.json"), StandardCharsets.UTF_8)) {
            data = (JSONObject) JSONValue.parse(in);
        }
    }

    public synchronized JSONObject settings() {
        return (JSONObject) data.get("settings");
    }

    public synchronized JSONObject subscriber(String number) {
        for (Object o : (JSONArray) data.get("subscribers")) {
            if (((JSONObject) o).get("number").equals(number)) return (JSONObject) o;
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.merge(path, 1, Integer::sum);
        String number = exchange.getRequestHeaders().getFirst("DeviceNo");
        String pin = exchange.getRequestHeaders().getFirst("IVRNo");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject subscriber = number == null ? null : subscriber(number);
        boolean signedIn = subscriber != null && subscriber.get("password").equals(pin);
        JSONObject settings = settings();
        JSONObject reply = new JSONObject();

        switch (path) {
            case "/robots.txt":
                send(exchange, 200, "text/plain", settings.get("robots").toString());
                return;
            case "/Settings/VersionInfo/AndroidPrepaid": {
                JSONObject version = new JSONObject();
                for (String key : new String[]{"VERSION", "ENFORCEUPDATE", "ENFORCEHINT"}) version.put(key, settings.get(key));
                reply.put("result", 1);
                reply.put("data", version);
                break;
            }
            case "/Settings/SpaCacheVersion": {
                JSONObject version = new JSONObject();
                version.put("ver", settings.get("spaCacheVersion"));
                reply.put("result", 1);
                reply.put("data", version);
                break;
            }
            case "/Prepaid/LoginAuth":
                if (subscriber == null) fail(reply, 2, "門號或密碼錯誤");
                else if (!signedIn) fail(reply, 0, "密碼錯誤");
                else fail(reply, 1, "登入成功");
                break;
            case "/Prepaid/UpdatePassword":
                if (subscriber == null) fail(reply, 2, "門號或密碼錯誤");
                else if (!subscriber.get("idNumber").equals(form.get("CustID"))) fail(reply, 0, "證號\\統編輸入錯誤");
                else {
                    subscriber.put("password", form.get("IVRNo"));
                    fail(reply, 1, "修改成功");
                }
                break;
            case "/Prepaid/GetSubscriber":
                if (!signedIn) {
                    fail(reply, 0, "門號或密碼錯誤");
                    break;
                }
                reply.put("result", 1);
                reply.put("預付卡用戶帳號的狀態", subscriber.get("status"));
                reply.put("預付卡用戶帳號有效截止日期", expiry(subscriber));
                reply.put("預付卡用戶業務別", subscriber.get("business"));
                reply.put("預付卡用戶外勞身份識別", subscriber.get("foreignWorker"));
                break;
            case "/Prepaid/GetSubscriberOfferAndBonus": {
                if (!signedIn) {
                    fail(reply, 0, "門號或密碼錯誤");
                    break;
                }
                JSONArray offers = new JSONArray();
                for (Object o : (JSONArray) subscriber.get("offers")) {
                    JSONObject offer = (JSONObject) o;
                    JSONObject code = new JSONObject();
                    code.put("代碼描述", offer.get("代碼描述"));
                    JSONArray das = new JSONArray();
                    das.add(offer.get("da"));
                    code.put("DA資訊清單", das);
                    JSONArray codes = new JSONArray();
                    codes.add(code);
                    JSONObject info = new JSONObject();
                    info.put("代碼資訊清單", codes);
                    offers.add(info);
                }
                reply.put("result", 1);
                reply.put("預付卡用戶服務種類", subscriber.get("serviceType"));
                reply.put("預付卡用戶帳號有效截止日期", expiry(subscriber));
                reply.put("預付卡用戶帳號之主帳餘額", subscriber.get("mainBalance"));
                reply.put("OfferInfo", offers);
                reply.put("DA資訊清單", subscriber.get("da"));
                break;
            }
            case "/Prepaid/UpdateProfile": {
                if (!signedIn || form.get("PushId") == null || form.get("PushId").isEmpty()) {
                    fail(reply, 0, "門號或密碼錯誤");
                    break;
                }
                JSONArray pushIds = (JSONArray) subscriber.get("pushIds");
                if (!pushIds.contains(form.get("PushId"))) pushIds.add(form.get("PushId"));
                fail(reply, 1, "修改成功");
                break;
            }
            case "/Prepaid/DeleteProfile":
                for (Object o : (JSONArray) data.get("subscribers")) {
                    ((JSONArray) ((JSONObject) o).get("pushIds")).remove(form.get("PushId"));
                }
                fail(reply, 1, "刪除成功");
                break;
            default:
                send(exchange, 404, "text/plain", "Not Found");
                return;
        }
        if (failedReplies.remove(path)) {
            send(exchange, 500, "text/plain", "Internal Server Error");
            return;
        }
        String broken = brokenReplies.remove(path);
        String body = broken == null ? reply.toJSONString() : broken;
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void fail(JSONObject reply, int result, String msg) {
        reply.put("result", result);
        reply.put("msg", msg);
    }

    private static String expiry(JSONObject subscriber) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, ((Number) subscriber.get("expiresInDays")).intValue());
        return new SimpleDateFormat("yyyy/MM/dd 23:59:59", Locale.US).format(date.getTime());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
