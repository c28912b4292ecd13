// Stands in for the push gateway server, which is outside this project: a small HTTP server on 127.0.0.1
// that keeps profiles and the sign-in requests of relying parties (pushes and QR sessions), answers the
// app's form POSTs with JSON and checks every signature for real. JDK only.
// Run: java stubs/gateway/PushGateway.java <port>   (port 0 = any free port; prints the gateway URL)
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushGateway {
    // Answer codes other than 0.
    static final int UNKNOWN_OPERATION = 66000, NO_PUSH = 66001, UNKNOWN_SN = 66002, OTHER_PUSH_ID = 66003,
            BAD_SIGNATURE = 66101, TIMED_OUT = 66102, ANSWERED = 66103, UNKNOWN_ID = 66104, BAD_PARAMETER = 66105;
    static final int DEFAULT_TIMEOUT = 30;
    static final String AAID = "0076#0001";
    static final String PATH = "/PushGateway/PS";

    /** What a run reads about a request: state is pending, confirmed, cancelled or timeout. */
    public record State(String state, Double latitude, Double longitude, String markName, boolean signatureValid,
                        String sn, String challenge) {
    }

    /** A refused operation; over HTTP it becomes the answer's code and message. */
    public static class Failure extends RuntimeException {
        public final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Profile {
        String sn, pushKey, account, pushId, aaid, keyId;
        PublicKey publicKey;
    }

    private static class Request {
        String id, sn, application, challenge, title, content, markName;
        boolean push, signatureValid;
        long created, timeoutMs;
        Map<String, Object> otherInfo;
        String state = "pending";
        Double latitude, longitude;

        String state() {
            if (state.equals("pending") && System.currentTimeMillis() > created + timeoutMs) {
                state = "timeout";
            }
            return state;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private PushGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-gateway");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(PATH, this::handle);
    }

    public static PushGateway start(int port) throws IOException {
        PushGateway gateway = new PushGateway(port);
        gateway.server.start();
        return gateway;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- relying-party operations ----

    public synchronized void addProfile(String sn, String pushKey, String account) {
        Profile p = profiles.computeIfAbsent(required(sn, "sn"), k -> new Profile());
        p.sn = sn;
        p.pushKey = required(pushKey, "pushKey");
        p.account = account;
    }

    /** publicKey: base64url X.509 SubjectPublicKeyInfo of an EC key; aaid null -> 0076#0001. */
    public synchronized void registerFido(String sn, String aaid, String keyId, String publicKey) {
        Profile p = profile(sn);
        try {
            p.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64d(publicKey)));
        } catch (Exception e) {
            throw new Failure(BAD_PARAMETER, "bad publicKey: " + e);
        }
        p.keyId = required(keyId, "keyId");
        p.aaid = blank(aaid) ? AAID : aaid;
    }

    public synchronized void registerPushId(String sn, String pushId) {
        profile(sn).pushId = required(pushId, "pushId");
    }

    public synchronized String pushId(String sn) {
        return profile(sn).pushId;
    }

    /** otherInfoJson / geoFenceJson may be null; timeoutSeconds <= 0 means 30. Returns the pgId. */
    public synchronized String makePush(String sn, String application, String account, String otherInfoJson,
                                        String geoFenceJson, int timeoutSeconds) {
        Profile p = profile(sn);
        Request r = newRequest("pg", p, application, timeoutSeconds);
        String acct = blank(account) ? p.account : account;
        r.otherInfo = new LinkedHashMap<>();
        r.otherInfo.put("Application", r.application);
        r.otherInfo.put("Account", acct);
        object(otherInfoJson, "otherInfo").forEach(r.otherInfo::putIfAbsent);
        r.title = "Sign-in request: " + r.application;
        Map<String, Object> content = map("pgId", r.id, "sn", sn, "Url", url(), "message", Json.write(r.otherInfo),
                "challenge", r.challenge, "otherInfo", r.otherInfo, "account", acct,
                "requestTime", String.valueOf(r.created / 1000), "timeout", r.timeoutMs / 1000);
        if (!blank(geoFenceJson)) {
            content.put("geoFence", parse(geoFenceJson, List.class, "geoFence"));
        }
        if (p.keyId != null) {
            content.put("uafRequest", uafRequest(r, p));
        }
        r.content = Json.write(content);
        return r.id;
    }

    /** A QR session for sn with the default timeout; returns the qrId. */
    public String makeQr(String sn, String application, String otherInfoJson) {
        return makeQr(sn, application, otherInfoJson, DEFAULT_TIMEOUT);
    }

    public synchronized String makeQr(String sn, String application, String otherInfoJson, int timeoutSeconds) {
        Request r = newRequest("qr", profile(sn), application, timeoutSeconds);
        r.otherInfo = object(otherInfoJson, "otherInfo");
        return r.id;
    }

    public synchronized State state(String id) {
        Request r = request(id, null);
        return new State(r.state(), r.latitude, r.longitude, r.markName, r.signatureValid, r.sn, r.challenge);
    }

    // ---- the app's operations ----

    private synchronized Map<String, Object> getUnverifiedPush(String sn, String pushId) {
        Profile p = profile(sn);
        if (p.pushId != null && !p.pushId.equals(pushId)) {
            throw new Failure(OTHER_PUSH_ID, "another push id is registered for " + sn);
        }
        Request last = null;
        for (Request r : requests.values()) {
            if (r.push && r.sn.equals(sn) && r.state().equals("pending")) {
                last = r;
            }
        }
        if (last == null) {
            throw new Failure(NO_PUSH, "no pending push for " + sn);
        }
        return ok("ok", "pushTitle", last.title, "pushContent", last.content);
    }

    private synchronized Map<String, Object> replyPush(Map<String, String> f) {
        Request r = request(f.get("pgId"), true);
        if (!r.sn.equals(f.get("sn"))) {
            throw new Failure(BAD_PARAMETER, "sn does not match the push");
        }
        decide(r, f.get("status"), f.get("signature"), f.get("uafResponse"));
        r.latitude = number(f.get("latitude"));
        r.longitude = number(f.get("longitude"));
        r.markName = f.get("markName");
        return ok("reply accepted", "history", history(List.of(r.sn), 0));
    }

    /** Timed-out pushes of the given sns whose time ran out at or after since (ms). */
    private synchronized List<Object> history(List<String> sns, long since) {
        List<Object> history = new ArrayList<>();
        for (Request r : requests.values()) {
            if (r.push && sns.contains(r.sn) && r.state().equals("timeout") && r.created + r.timeoutMs >= since) {
                history.add(map("pgId", r.id, "sn", r.sn, "title", r.title, "content", r.content,
                        "status", "timeout", "receiveTime", r.created));
            }
        }
        return history;
    }

    private synchronized Map<String, Object> qrVerifyData(Map<String, String> f) {
        Request r = request(f.get("qrId"), false);
        pending(r);
        if (!blank(f.get("appMessage"))) {
            Object sn = parse(text(f.get("appMessage")), Map.class, "appMessage").get("sn");
            if (sn != null && !sn.equals(r.sn)) {
                throw new Failure(BAD_PARAMETER, "sn does not match the QR session");
            }
        }
        Map<String, Object> data = map("application", r.application, "timeStamp", r.created / 1000,
                "challenge", r.challenge, "otherInfo", r.otherInfo);
        Profile p = profiles.get(r.sn);
        if ("true".equalsIgnoreCase(f.get("isFidoToken")) && p.keyId != null) {
            data.put("uafRequest", uafRequest(r, p));
        }
        return ok("ok", "verifyData", b64(Json.write(data)));
    }

    private synchronized Map<String, Object> qrVerifyResult(Map<String, String> f) {
        Request r = request(f.get("qrId"), false);
        Map<?, ?> m = parse(text(required(f.get("appMessage"), "appMessage")), Map.class, "appMessage");
        String signature = (String) m.get("signature");
        // A FIDO answer names the FIDO name in "sn"; a signed answer must name the session's sn.
        if (!blank(signature) && !r.sn.equals(m.get("sn"))) {
            throw new Failure(BAD_PARAMETER, "sn does not match the QR session");
        }
        decide(r, (String) m.get("operation"), signature, (String) m.get("uafResponse"));
        return ok("result accepted");
    }

    /** Confirms or cancels a pending request; a confirm must carry a valid signature or UAF response. */
    private void decide(Request r, String status, String signature, String uafResponse) {
        pending(r);
        if ("cancel".equals(status)) {
            r.state = "cancelled";
            return;
        }
        if (!"confirm".equals(status)) {
            throw new Failure(BAD_PARAMETER, "unknown status: " + status);
        }
        Profile p = profiles.get(r.sn);
        if (!blank(uafResponse)) {
            checkUaf(r, p, uafResponse);
        } else if (signature == null || !MessageDigest.isEqual(hmac(p.pushKey, r.challenge).getBytes(),
                signature.toLowerCase(Locale.ROOT).getBytes())) {
            throw new Failure(BAD_SIGNATURE, "signature does not verify");
        }
        r.state = "confirmed";
        r.signatureValid = true;
    }

    private void checkUaf(Request r, Profile p, String uafResponse) {
        if (p.keyId == null) {
            throw new Failure(BAD_SIGNATURE, "no FIDO registration for " + p.sn);
        }
        try {
            Object top = Json.parse(text(uafResponse));
            Map<?, ?> response = (Map<?, ?>) (top instanceof List<?> list ? list.get(0) : top);
            String fcParams = (String) response.get("fcParams");
            if (!r.challenge.equals(((Map<?, ?>) Json.parse(text(fcParams))).get("challenge"))) {
                throw new Failure(BAD_SIGNATURE, "UAF challenge does not match");
            }
            Map<?, ?> first = (Map<?, ?>) ((List<?>) response.get("assertions")).get(0);
            Map<?, ?> assertion = (Map<?, ?>) Json.parse(text((String) first.get("assertion")));
            if (!p.keyId.equals(assertion.get("keyID"))
                    || (assertion.get("aaid") != null && !p.aaid.equals(assertion.get("aaid")))) {
                throw new Failure(BAD_SIGNATURE, "UAF key is not registered for " + p.sn);
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(p.publicKey);
            verifier.update(fcParams.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(b64d((String) assertion.get("signature")))) {
                throw new Failure(BAD_SIGNATURE, "UAF signature does not verify");
            }
        } catch (Failure e) {
            throw e;
        } catch (Exception e) {
            throw new Failure(BAD_SIGNATURE, "bad UAF response: " + e);
        }
    }

    private String uafRequest(Request r, Profile p) {
        Map<String, Object> header = map("upv", map("major", 1, "minor", 0), "op", "Auth", "appID", url(),
                "serverData", r.id);
        Map<String, Object> policy = map("accepted", List.of(List.of(map("aaid", List.of(p.aaid),
                "keyIDs", List.of(p.keyId)))));
        return b64(Json.write(List.of(map("header", header, "challenge", r.challenge, "policy", policy))));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(exchange.getRequestURI().getRawQuery());
        f.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String op = String.valueOf(f.get("operation")).trim();
        Map<String, Object> answer;
        try {
            answer = dispatch(op, f);
        } catch (Failure e) {
            answer = map("code", e.code, "message", e.getMessage());
        } catch (RuntimeException e) {
            answer = map("code", BAD_PARAMETER, "message", String.valueOf(e));
        }
        if (op.equals("register_push_id") || op.equals("cancel_push_activate")) {
            answer.put("returnCode", answer.get("code"));
            answer.put("msg", answer.get("message"));
        }
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> dispatch(String op, Map<String, String> f) {
        switch (op) {
            case "get_unverified_push":
                return getUnverifiedPush(f.get("sn"), f.get("pushId"));
            case "reply_push":
                return replyPush(f);
            case "get_timeout_history":
                long since = blank(f.get("since")) ? 0 : Long.parseLong(f.get("since").trim());
                return ok("ok", "history", history(Arrays.asList(required(f.get("sn"), "sn").split("\\s*,\\s*")), since));
            case "get_qrcode_verify_data":
                return qrVerifyData(f);
            case "send_qrcode_verify_result":
                return qrVerifyResult(f);
            case "register_push_id":
                registerPushId(f.get("sn"), f.get("pushId"));
                return ok("push id registered");
            case "cancel_push_activate":
                synchronized (this) {
                    Profile p = profile(f.get("sn"));
                    if (p.pushId != null && !p.pushId.equals(f.get("pushId"))) {
                        throw new Failure(OTHER_PUSH_ID, "another push id is registered for " + p.sn);
                    }
                    p.pushId = null;
                }
                return ok("push id withdrawn");
            case "register_fido":
                registerFido(f.get("sn"), f.get("aaid"), f.get("keyId"), f.get("publicKey"));
                return ok("FIDO key registered");
            case "add_profile":
                addProfile(f.get("sn"), f.get("pushKey"), f.get("account"));
                return ok("profile added");
            case "make_push":
                return ok("push made", "pgId", makePush(f.get("sn"), f.get("application"), f.get("account"),
                        f.get("otherInfo"), f.get("geoFence"), seconds(f.get("timeout"))));
            case "make_qr":
                return ok("QR session made", "qrId", makeQr(f.get("sn"), f.get("application"), f.get("otherInfo"),
                        seconds(f.get("timeout"))));
            case "state":
                State s = state(blank(f.get("pgId")) ? f.get("qrId") : f.get("pgId"));
                return ok("ok", "state", s.state(), "latitude", s.latitude(), "longitude", s.longitude(),
                        "markName", s.markName(), "signatureValid", s.signatureValid(), "sn", s.sn());
            default:
                throw new Failure(UNKNOWN_OPERATION, "unknown operation: " + op);
        }
    }

    /** Form bodies are plain concatenations: split on '&' and the first '=', then URL-decode. */
    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        if (body != null && !body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                f.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)).trim(), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
            }
        }
        return f;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- helpers ----

    private Request newRequest(String prefix, Profile p, String application, int timeoutSeconds) {
        Request r = new Request();
        r.id = prefix + HexFormat.of().formatHex(randomBytes(8));
        r.push = prefix.equals("pg");
        r.sn = p.sn;
        r.application = application == null ? "" : application;
        r.challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
        r.created = System.currentTimeMillis();
        r.timeoutMs = (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT) * 1000L;
        requests.put(r.id, r);
        return r;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private Profile profile(String sn) {
        Profile p = sn == null ? null : profiles.get(sn);
        if (p == null) {
            throw new Failure(UNKNOWN_SN, "unknown sn: " + sn);
        }
        return p;
    }

    /** push null: either kind. */
    private Request request(String id, Boolean push) {
        Request r = id == null ? null : requests.get(id);
        if (r == null || (push != null && r.push != push)) {
            throw new Failure(UNKNOWN_ID, "unknown request: " + id);
        }
        return r;
    }

    private static void pending(Request r) {
        String state = r.state();
        if (state.equals("timeout")) {
            throw new Failure(TIMED_OUT, "request timed out");
        }
        if (!state.equals("pending")) {
            throw new Failure(ANSWERED, "request already " + state);
        }
    }

    private static String hmac(String key, String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 of either alphabet, padded or not; line breaks (Android's default wrap) are dropped. */
    private static byte[] b64d(String s) {
        String t = s.replaceAll("[\\r\\n\\t]", "").replace(' ', '+').replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(t);
    }

    private static String text(String base64) {
        return new String(b64d(base64), StandardCharsets.UTF_8);
    }

    private static <T> T parse(String json, Class<T> type, String name) {
        try {
            return type.cast(Json.parse(json));
        } catch (RuntimeException e) {
            throw new Failure(BAD_PARAMETER, "bad " + name + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String json, String name) {
        return blank(json) ? new LinkedHashMap<>() : parse(json, Map.class, name);
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int seconds(String s) {
        return blank(s) ? DEFAULT_TIMEOUT : Integer.parseInt(s.trim());
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String required(String s, String name) {
        if (blank(s)) {
            throw new Failure(BAD_PARAMETER, "missing " + name);
        }
        return s;
    }

    private static Map<String, Object> ok(String message, Object... keysAndValues) {
        Map<String, Object> answer = map("code", 0, "message", message);
        answer.putAll(map(keysAndValues));
        return answer;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Just enough JSON: objects (ordered maps), arrays (lists), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.ws();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("trailing text at " + json.i);
            }
            return value;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        ws();
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        list.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int k = "bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    } else if (k >= 0) {
                        c = "\b\f\n\r\t".charAt(k);
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean eat(char c) {
            ws();
            boolean next = i < s.length() && s.charAt(i) == c;
            i += next ? 1 : 0;
            return next;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
        }

        static String write(Object v) {
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((key, value) -> j.add(write(String.valueOf(key)) + ":" + write(value)));
                return j.toString();
            }
            if (v instanceof List<?> list) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                list.forEach(o -> j.add(write(o)));
                return j.toString();
            }
            if (!(v instanceof String str)) {
                return String.valueOf(v);
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                int k = "\"\\\b\f\n\r\t".indexOf(c);
                b.append(k >= 0 ? "\\" + "\"\\bfnrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            }
            return b.append('"').toString();
        }
    }
}
