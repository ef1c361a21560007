// Stand-in for the app's API server (ApiClient's base URL, normally https://api.service.example; the
// app is pointed here by System property "flyfish.api.url"). Keeps users, codes, one-tap tokens,
// orders and invites in memory, checks each request's signature and answers every ApiAction and
// "get-config". Payments stay unpaid until a test calls payOrder.
package stubs;

import com.bridaro.flyfish.entity.*;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

public class ApiServer {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final double BASE = 40;
    private static final int[][] PLANS = {{1, 38}, {3, 99}, {6, 180}, {12, 320}};

    private final HttpServer server;
    private final TunnelServer tunnel;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> simTokens = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> orderUser = new HashMap<>();
    private final Map<String, Integer> orderMons = new HashMap<>();
    private final Map<String, List<String>> invites = new HashMap<>();

    /** An answer other than 200: {"code":code,"message":message}. */
    private static class ApiError extends RuntimeException {
        final int http;
        final int code;

        ApiError(int http, int code, String message) {
            super(message);
            this.http = http; this.code = code;
        }
    }

    private ApiServer(int port, TunnelServer tunnel) throws IOException {
        this.tunnel = tunnel;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port, TunnelServer tunnel) throws IOException {
        return new ApiServer(port, tunnel);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int http = 200;
        String json;
        synchronized (this) {
            try {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"POST".equals(ex.getRequestMethod()) || !signatureOk(req)) throw new ApiError(400, 400, "bad signature");
                json = gson.toJson(answer(req));
            } catch (ApiError e) {
                http = e.http;
                json = error(e.code, e.getMessage());
            } catch (RuntimeException e) {
                http = 400;
                json = error(400, "bad request: " + e.getMessage());
            }
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return gson.toJson(error);
    }

    /** Recomputes BaseReq.signSelf from the JSON body. */
    private static boolean signatureOk(JsonObject req) {
        JsonElement sign = req.get("sign");
        if (sign == null || sign.isJsonNull()) return false;
        TreeMap<String, JsonElement> fields = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : req.entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isJsonNull()) fields.put(e.getKey(), e.getValue());
        }
        StringJoiner joined = new StringJoiner("&");
        fields.forEach((k, v) -> joined.add(k + "=" + (v.isJsonPrimitive() ? v.getAsString() : v.toString())));
        return DigestUtils.sha256Hex(joined.toString()).equals(sign.getAsString());
    }

    private static String str(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Object answer(JsonObject req) {
        String action = str(req, "action"), user = str(req, "user");
        if (action == null) throw new ApiError(400, 400, "no action");
        BaseResponse res = new BaseResponse();
        res.ok = true;
        switch (action) {
            case "sendcode": {
                if (user == null || user.isEmpty()) throw new ApiError(400, 10003, "no phone number");
                // Nothing is sent to the phone here: the six-digit code is only printed and kept
                // in memory for lastCode to read back, and a second sendcode for the same number
                // replaces the first code.
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(user, code);
                System.out.println("code for " + user + ": " + code);
                return res;
            }
            case "signin": {
                String code = str(req, "code"), secret = str(req, "secret");
                if (code != null) {
                    if (user == null || !code.equals(codes.get(user))) throw new ApiError(400, 10001, "验证码错误");
                    codes.remove(user);
                    res.user = signIn(user);
                } else {
                    res.user = knownUser(user, secret);
                }
                res.ipinfo = ipInfo();
                return res;
            }
            case "simsignin": {
                // No carrier is asked to check the token here: simsignin accepts only tokens made
                // by issueSimToken, and each one works once because it is removed as it is looked
                // up.
                String phone = user == null ? null : simTokens.remove(user);
                if (phone == null) throw new ApiError(400, 10002, "one-tap login failed");
                res.user = signIn(phone);
                res.ipinfo = ipInfo();
                return res;
            }
            case "get-config": {
                ConfigInfo config = new ConfigInfo();
                config.regions = Arrays.asList(region("China", "+86"), region("Hong Kong", "+852"),
                        region("Macau", "+853"), region("Taiwan", "+886"), region("United States", "+1"));
                config.showad = true;
                config.showinvite = true;
                return config;
            }
            case "getinvitelist": {
                knownUser(user);
                res.invites = new ArrayList<>();
                for (String invitee : invites.getOrDefault(user, Collections.emptyList())) {
                    InviteInfo info = new InviteInfo();
                    info.user = invitee;
                    res.invites.add(info);
                }
                return res;
            }
            case "getpays": {
                knownUser(user);
                Pays pays = new Pays();
                pays.base = BASE;
                pays.payment = new ArrayList<>();
                for (int[] plan : PLANS) {
                    Pays.Payment p = new Pays.Payment();
                    p.mons = plan[0];
                    p.amount = plan[1];
                    pays.payment.add(p);
                }
                return pays;
            }
            case "genbill": {
                knownUser(user);
                int mons = req.get("mons").getAsInt();
                if (Arrays.stream(PLANS).noneMatch(p -> p[0] == mons)) throw new ApiError(400, 10005, "no such plan");
                Order order = new Order();
                order.traden = System.currentTimeMillis() + hex(4);
                order.status = "W";
                orders.put(order.traden, order);
                orderUser.put(order.traden, user);
                orderMons.put(order.traden, mons);
                res.trade = order.traden;
                res.partnerid = "1900000109";
                res.prepayId = "wx" + hex(14);
                res.packageS = "Sign=WXPay";
                res.noncestr = hex(16);
                res.timestamp = System.currentTimeMillis() / 1000;
                // This sign is an upper-case MD5 of four fields joined without separators, not
                // WeChat Pay's app-payment signature over the sorted key=value pairs with the
                // merchant key, so a real WeChat client would reject the request.
                res.sign = DigestUtils.md5Hex(res.partnerid + res.prepayId + res.noncestr + res.timestamp).toUpperCase(Locale.US);
                return res;
            }
            case "getorder": {
                String traden = str(req, "traden");
                if (traden == null || !orders.containsKey(traden) || !orderUser.get(traden).equals(user)) {
                    throw new ApiError(404, 10004, "order not found");
                }
                res.order = orders.get(traden);
                res.user = knownUser(user);
                return res;
            }
            case "initConnection": {
                knownUser(user, str(req, "secret"));
                VpnConfig config = new VpnConfig();
                config.ok = true;
                long sessionId = random.nextLong() & Long.MAX_VALUE;
                config.sessionid = Long.toString(sessionId);
                config.session = hex(16);
                config.algorithm = "aes-256-gcm";
                String key = text(32);
                config.tkey = java.util.Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
                config.nonce = hex(12);
                config.routes = Collections.singletonList("0.0.0.0/0");
                config.dns = "8.8.8.8";
                config.dhcp = new VpnConfig.Dhcp();
                config.dhcp.ip = "10.20.20.14";
                config.pop = new VpnConfig.Pop();
                // All three carriers get the same tunnel host from the System property, and the
                // session, plain key text and nonce are handed straight to the local TunnelServer
                // (when one was given) so that it accepts this session.
                config.pop.CTN = config.pop.CUN = config.pop.CMN = System.getProperty("flyfish.tunnel.host", "127.0.0.1");
                config.ipinfo = ipInfo();
                if (tunnel != null) tunnel.addSession(sessionId, config.session, config.algorithm, key, config.nonce);
                return config;
            }
            case "checkConnection": {
                UserInfo info = knownUser(user, str(req, "secret"));
                long now = System.currentTimeMillis();
                VpnInfo vpn = new VpnInfo();
                vpn.msg = !"Normal".equals(info.status) ? "user banned"
                        : parse(info.expire) < now && now - parse(info.created) > 30 * 60 * 1000L ? "VIP expired" : null;
                vpn.ok = vpn.msg == null;
                return vpn;
            }
            default:
                throw new ApiError(400, 400, "unknown action " + action);
        }
    }

    private UserInfo signIn(String phone) {
        return users.computeIfAbsent(phone, p -> {
            UserInfo u = new UserInfo();
            u.user = p;
            u.secret = hex(16);
            u.status = "Normal";
            u.created = u.expire = format.format(new Date());
            u.invitecode = text(6).toUpperCase(Locale.US);
            return u;
        });
    }

    private UserInfo knownUser(String user) {
        UserInfo info = user == null ? null : users.get(user);
        if (info == null) throw new ApiError(401, 10010, "login expired");
        return info;
    }

    private UserInfo knownUser(String user, String secret) {
        UserInfo info = knownUser(user);
        if (!info.secret.equals(secret)) throw new ApiError(401, 10010, "login expired");
        return info;
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm:ss" date; 0 when it is empty or unreadable. */
    private long parse(String date) {
        try {
            return format.parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static IpInfo ipInfo() {
        IpInfo ip = new IpInfo();
        // The carrier is always CTN in this stub, whatever address the request comes from.
        ip.ISP = "CTN";
        return ip;
    }

    private static Region region(String name, String code) {
        Region r = new Region();
        r.name = name;
        r.code = code;
        return r;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Hex.encodeHexString(b);
    }

    private String text(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // Test-only helpers.

    public synchronized String lastCode(String user) {
        return codes.get(user);
    }

    /** A one-tap token that simsignin turns into a sign-in of phone. */
    public synchronized String issueSimToken(String phone) {
        String token = "sim-" + hex(16);
        simTokens.put(token, phone);
        return token;
    }

    public synchronized void invite(String inviter, String invitee) {
        invites.computeIfAbsent(inviter, k -> new ArrayList<>()).add(invitee);
    }

    /** Marks the order paid and extends its user's VIP by mons*30 days from the later of now and expire. */
    public synchronized void payOrder(String traden) {
        Order order = orders.get(traden);
        if (order == null) throw new IllegalArgumentException("no order " + traden);
        if ("D".equals(order.status)) return;
        order.status = "D";
        UserInfo info = knownUser(orderUser.get(traden));
        long from = Math.max(System.currentTimeMillis(), parse(info.expire));
        info.expire = format.format(new Date(from + orderMons.get(traden) * 30 * DAY));
    }

    public synchronized void setStatus(String user, String status) {
        knownUser(user).status = status;
    }

    public synchronized void setExpire(String user, String expire) {
        knownUser(user).expire = expire;
    }

    public synchronized void setCreated(String user, String created) {
        knownUser(user).created = created;
    }
}
