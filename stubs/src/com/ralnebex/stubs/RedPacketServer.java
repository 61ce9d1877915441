package com.ralnebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the red packet and payment server (with its sign-in token and SMS parts), which
 * cannot be had. It runs in memory on the JDK's HTTP server, bound to loopback, and answers the
 * POST requests the SDK's models send (JSON body; answer {"code":"0000","msg":...,"data":{...}}
 * or an error code) doing the real work: tokens, settings, wallets with pay password, cards and
 * limits, packet ids, packets and transfers, splitting, receiving, expiry, detail and records,
 * card binding, ID verification, withdraw, wallet orders and uploaded logs.
 * The SMS device is this class: it prints each code it issues and keeps the last one for a test.
 * Wallet payments (AliPay, WeChat Pay) stay unpaid until a test calls markOrderPaid.
 * By hand: java -cp target/test-classes com.ralnebex.stubs.RedPacketServer [port]
 */
public class RedPacketServer {

    private static final long TOKEN_LIFE = 2 * 3600 * 1000L;
    private static final long PACKET_LIFE = 24 * 3600 * 1000L;
    private static final long SHARE_LIMIT = 20000;
    private static final int MAX_COUNT = 100;
    private static final int MAX_TRIES = 5;

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Packet> packets = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Bind> binds = new HashMap<>();
    private final Map<String, String> pwdTokens = new HashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private String lastSmsCode;
    private long offset;
    private int serial;

    private static class Wallet {
        long balance;
        String pwd;
        int wrongTries;
        boolean sha256;
        boolean aliPayAuthorized;
        String realName;
        String idNo;
        String deviceCode;
        final Set<String> devices = new HashSet<>();
        final List<Card> cards = new ArrayList<>();
        final Map<String, Long> limits = new HashMap<>();
        List<String> payModes = Arrays.asList("AliPay", "WxPay", "JdPay");

        Wallet() {
            limits.put("single", 200000L);
            limits.put("transfer", 500000L);
            limits.put("noPwd", 20000L);
            limits.put("AliPay", 200000L);
            limits.put("WxPay", 200000L);
        }
    }

    private static class Card {
        String id;
        String bankName;
        String cardNo;
        String phone;
        long dayRemain;
    }

    private static class Packet {
        String id;
        String senderId;
        String senderNickname;
        String senderAvatarUrl;
        String type;
        String greeting;
        String groupId;
        String receiverId;
        String landingPage;
        long amount;
        long sentAt;
        int count;
        final List<Long> shares = new ArrayList<>();
        final List<Share> taken = new ArrayList<>();
    }

    private static class Share {
        String userId;
        String nickname;
        String avatarUrl;
        long amount;
        long at;
    }

    private static class Order {
        String id;
        String userId;
        String kind;
        String code;
        Card card;
        long amount;
        boolean paid;
        boolean used;
    }

    private static class Bind {
        String userId;
        String code;
        String realName;
        String idNo;
        Card card;
    }

    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private RedPacketServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on the loopback address; port 0 takes a free port.
     */
    public static RedPacketServer start(int port) throws IOException {
        return new RedPacketServer(port);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Red packet stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    // ---- for tests and the example ----

    /**
     * Sets a user's change balance and pay password (null: none).
     */
    public synchronized void seedWallet(String userId, String balance, String payPwd) {
        Wallet wallet = wallet(userId);
        wallet.balance = cents(balance);
        wallet.pwd = payPwd == null ? null : sha256(payPwd);
    }

    /**
     * Binds a card with its day limit and returns its bankCardId.
     */
    public synchronized String addCard(String userId, String bankName, String cardNo, String phoneNo, String dayLimit) {
        Card card = card(bankName, cardNo, phoneNo);
        card.dayRemain = cents(dayLimit);
        wallet(userId).cards.add(card);
        return card.id;
    }

    /**
     * Sets a remaining limit: single, transfer, noPwd, AliPay or WxPay.
     */
    public synchronized void setLimit(String userId, String limit, String amount) {
        wallet(userId).limits.put(limit, cents(amount));
    }

    /**
     * Sets the pay methods that pay info lists, in order: AliPay, WxPay or JdPay.
     */
    public synchronized void setPayModes(String userId, String... modes) {
        wallet(userId).payModes = Arrays.asList(modes);
    }

    public synchronized String balance(String userId) {
        return money(wallet(userId).balance);
    }

    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /**
     * The AliPay / WeChat Pay side reporting an order paid: the money goes to the payer's change.
     */
    public synchronized void markOrderPaid(String billRef) {
        Order order = orders.get(billRef);
        if (order == null || order.card != null || order.paid) {
            throw new IllegalArgumentException("no unpaid wallet order " + billRef);
        }
        paid(order);
    }

    /**
     * Moves the server's clock forward (token and packet expiry).
     */
    public synchronized void passTime(long millis) {
        offset += millis;
    }

    public synchronized List<Map<String, Object>> uploadedLogs() {
        return new ArrayList<>(logs);
    }

    /**
     * Statistics and ad actions received, as "user action [packetId]".
     */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /**
     * A sponsor's ad packet (random shares) with its landing page; returns its id.
     */
    public synchronized String addAdPacket(String sponsorId, String amount, int count, String landingPage) {
        Packet packet = new Packet();
        packet.id = next("ad");
        packet.senderId = sponsorId;
        packet.senderNickname = sponsorId;
        packet.type = "rand";
        packet.greeting = "";
        packet.groupId = "";
        packet.receiverId = "";
        packet.landingPage = landingPage;
        packet.amount = cents(amount);
        packet.count = count;
        split(packet);
        packets.put(packet.id, packet);
        return packet.id;
    }

    // ---- requests ----

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            Map<String, Object> request = (Map<String, Object>) Json.parse(body.toString("UTF-8"));
            String path = exchange.getRequestURI().getPath().substring(1);
            Object data;
            synchronized (this) {
                data = answer(path, request, exchange.getRequestHeaders().getFirst("x-auth-token"),
                        exchange.getRequestHeaders().getFirst("device-id"));
            }
            answer.put("code", "0000");
            answer.put("msg", "success");
            answer.put("data", data);
        } catch (Fail fail) {
            answer.put("code", fail.code);
            answer.put("msg", fail.getMessage());
        } catch (RuntimeException e) {
            answer.put("code", "9999");
            answer.put("msg", "bad request: " + e);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream body = exchange.getResponseBody();
        body.write(out);
        body.close();
    }

    private Object answer(String path, Map<String, Object> b, String token, String device) {
        refundExpired();
        if (path.equals("token")) {
            return token(b);
        }
        Object[] session = tokens.get(token);
        if (session == null || (long) session[1] <= now()) {
            throw new Fail("1002", "token无效或已过期");
        }
        String u = (String) session[0];
        Wallet w = wallet(u);
        switch (path) {
            case "setting":
                return map("ownerName", "红包服务", "limit", money(SHARE_LIMIT), "minLimit", "0.01",
                        "greetings", Arrays.asList("恭喜发财，大吉大利！", "新年快乐，万事如意！", "一点心意，笑纳！"),
                        "randomGreetings", Arrays.asList(map("Amount", 6.66, "Greeting", "六六大顺"), map("Amount", 8.88, "Greeting", "恭喜发财")),
                        "maxPacketCount", MAX_COUNT, "expiresIn", 86400);
            case "setting/update":
                w.sha256 = Boolean.TRUE.equals(b.get("sha256"));
                return map();
            case "payinfo":
                return payInfo(w);
            case "packet/id":
                String id = next("rp");
                ids.put(id, u);
                return map("ID", id);
            case "packet/send":
            case "transfer/send":
                return send(u, w, b, device, path.startsWith("transfer"));
            case "packet/status":
                Packet sent = packets.get(str(b, "ID"));
                if (sent == null || !sent.senderId.equals(u)) {
                    throw new Fail("3011", "红包未发送");
                }
                return head(sent, u);
            case "packet/detail":
                return detail(u, b);
            case "packet/ad":
                return head(packet(b), u);
            case "packet/receive":
                return receive(u, b);
            case "packet/ad/statistics":
                events.add(u + " " + str(b, "action") + " " + packet(b).id);
                return map();
            case "statistics":
                events.add(u + " statistics");
                return map();
            case "record":
                return record(u, b);
            case "sms":
                if (w.cards.isEmpty()) {
                    throw new Fail("1025", "未绑定手机号，无法发送验证码");
                }
                w.deviceCode = sms(w.cards.get(0).phone);
                return map("userName", w.realName == null ? u : w.realName, "phoneNo", mask(w.cards.get(0).phone));
            case "pay/apply":
                return applyPay(u, w, b);
            case "pay/verify":
                return verifyPay(u, b);
            case "order":
                String kind = str(b, "wallet");
                Order order = walletOrder(u, w, kind, b);
                return kind.equals("AliPay") ? map("order", aliPayOrder(order), "billRef", order.id)
                        : map("prepayId", "wx" + order.id, "nonceStr", UUID.randomUUID().toString(), "timeStamp", now() / 1000, "billRef", order.id);
            case "alipay/order":
                if (!w.aliPayAuthorized) {
                    throw new Fail("60201", "支付宝未授权");
                }
                Order aliPay = walletOrder(u, w, "AliPay", b);
                return map("tradeNo", aliPay.id, "orderHeader", aliPayOrder(aliPay));
            case "alipay/auth":
                return map("authInfo", "apiname=auth&target_id=" + UUID.randomUUID() + "&user=" + u);
            case "alipay/auth/upload":
                require(!str(b, "authCode").isEmpty(), "授权码无效");
                w.aliPayAuthorized = true;
                return map();
            case "order/verify":
            case "alipay/verify":
                Order paid = orders.get(str(b, "billRef"));
                if (paid == null || !paid.userId.equals(u)) {
                    throw new Fail("1021", "支付订单无效");
                }
                if (path.startsWith("alipay") && !paid.paid) {
                    throw new Fail("3017", "订单未支付");
                }
                return map("status", paid.paid ? 1 : 0, "payAmount", paid.amount);
            case "card/bind":
                return bindCard(u, w, b);
            case "card/verify":
                Bind bind = binds.get(str(b, "smsToken"));
                if (bind == null || !bind.userId.equals(u) || !bind.code.equals(str(b, "captcha"))) {
                    throw new Fail("3008", "验证码错误或已失效");
                }
                binds.remove(str(b, "smsToken"));
                w.cards.add(bind.card);
                if (w.realName == null) {
                    w.realName = bind.realName;
                    w.idNo = bind.idNo;
                }
                String pwdToken = UUID.randomUUID().toString();
                pwdTokens.put(pwdToken, u);
                return map("smsToken", pwdToken);
            case "pwd/set":
                if (!u.equals(pwdTokens.remove(str(b, "smsToken")))) {
                    throw new Fail("3008", "请先验证银行卡");
                }
                require(!str(b, "payPwd").isEmpty(), "支付密码无效");
                w.pwd = str(b, "payPwd").matches("[0-9a-f]{64}") ? str(b, "payPwd") : sha256(str(b, "payPwd"));
                w.wrongTries = 0;
                w.devices.add(device);
                return map();
            case "id/verify":
                String name = str(b, "realName");
                String idNo = str(b, "IDNo");
                if (name.isEmpty() || !validId(idNo) || w.realName != null && !(w.realName.equals(name) && w.idNo.equals(idNo))) {
                    throw new Fail("3020", "姓名或身份证号无效");
                }
                w.realName = name;
                w.idNo = idNo;
                return map("userName", name);
            case "id/info":
                if (w.realName == null) {
                    throw new Fail("3021", "未实名认证");
                }
                return map("realName", w.realName, "IDNo", w.idNo.substring(0, 3) + "***********" + w.idNo.substring(14));
            case "withdraw":
                long amount = cents(b.get("amount"));
                require(amount > 0 && !str(b, "accountNo").isEmpty(), "提现金额或账户无效");
                checkPwd(w, str(b, "payPwd"));
                if (amount > w.balance) {
                    throw new Fail("3002", "零钱余额不足");
                }
                w.balance -= amount;
                return map();
            case "log":
                for (Object entry : (List<?>) Json.parse(str(b, "logs"))) {
                    logs.add(cast(entry));
                }
                return map("count", logs.size());
            default:
                throw new Fail("9404", "unknown request " + path);
        }
    }

    private Map<String, Object> token(Map<String, Object> b) {
        boolean ytx = "AUTH_METHOD_YTX".equals(str(b, "authMethod"));
        for (String key : ytx ? new String[]{"appId", "userName", "imToken"} : new String[]{"orgName", "appName", "appUserId"}) {
            if (str(b, key).isEmpty()) {
                throw new Fail("1001", "认证信息不完整：" + key);
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{str(b, ytx ? "userName" : "appUserId"), now() + TOKEN_LIFE});
        return map("token", token, "expiresIn", TOKEN_LIFE / 1000);
    }

    private Map<String, Object> payInfo(Wallet w) {
        List<Object> cards = new ArrayList<>();
        for (Card card : w.cards) {
            cards.add(map("bankCardId", card.id, "bankName", card.bankName, "cardSuffix", card.cardNo.substring(card.cardNo.length() - 4),
                    "phoneNo", mask(card.phone), "singleDayLimit", money(card.dayRemain)));
        }
        return map("balance", money(w.balance), "remain", money(w.limits.get("noPwd")), "singleRemain", money(w.limits.get("single")),
                "transferRemain", money(w.limits.get("transfer")), "hasPwd", w.pwd != null, "isBindCard", !w.cards.isEmpty(),
                "isChangeSupported", true, "isAliPaySupported", true, "aliPayRemain", money(w.limits.get("AliPay")),
                "isWxPaySupported", true, "wxPayRemain", money(w.limits.get("WxPay")),
                "payModeList", w.payModes, "bankInfoList", cards);
    }

    private Map<String, Object> send(String u, Wallet w, Map<String, Object> b, String device, boolean transfer) {
        String id = str(b, "redPacketId");
        Packet sent = packets.get(id);
        if (sent != null && sent.senderId.equals(u)) {
            return map("ID", id);
        }
        if (!u.equals(ids.get(id))) {
            throw new Fail("3010", "红包编号无效");
        }
        Packet p = new Packet();
        p.id = id;
        p.senderId = u;
        p.senderNickname = str(b, "senderNickname");
        p.senderAvatarUrl = str(b, "senderAvatarUrl");
        p.type = transfer ? "transfer" : str(b, "redPacketType");
        p.greeting = str(b, "redPacketGreeting");
        p.groupId = str(b, "groupId");
        boolean group = p.type.equals("avg") || p.type.equals("rand");
        p.receiverId = group ? "" : str(b, "receiverId");
        p.amount = cents(b.get("redPacketAmount"));
        p.count = group ? integer(b.get("totalCount")) : 1;
        require(group || Arrays.asList("const", "member", "transfer").contains(p.type), "红包类型无效");
        require(p.count >= 1 && p.count <= MAX_COUNT && p.amount >= p.count && (transfer || p.amount <= SHARE_LIMIT * p.count)
                && (!p.type.equals("avg") || p.amount % p.count == 0), "金额或个数无效");
        require(p.type.equals("const") || group || !p.receiverId.isEmpty() && !p.receiverId.equals(u), "接收人无效");
        String limit = transfer ? "transfer" : "single";
        if (p.amount > w.limits.get(limit)) {
            throw new Fail("3006", "超出限额");
        }
        pay(u, w, p.amount, b, device);
        if (transfer) {
            w.limits.put(limit, w.limits.get(limit) - p.amount);
        }
        split(p);
        ids.remove(id);
        packets.put(id, p);
        if (transfer) {
            take(p, p.receiverId, str(b, "receiverNickname"), str(b, "receiverAvatarUrl"));
        }
        return map("ID", id);
    }

    /**
     * Pays from change: with a paid order (tradeNo), without a password up to the no-password
     * limit, or with the pay password from a known device (a new one needs the SMS code).
     */
    private void pay(String u, Wallet w, long amount, Map<String, Object> b, String device) {
        Order order = orders.get(str(b, "tradeNo"));
        if (!str(b, "tradeNo").isEmpty() && (order == null || !order.userId.equals(u) || !order.paid || order.used || order.amount < amount)) {
            throw new Fail("1021", "支付订单无效");
        }
        if (w.balance < amount) {
            throw new Fail("3002", "零钱余额不足");
        }
        if (order != null) {
            order.used = true;
        } else {
            authorize(w, amount, b, device);
        }
        w.balance -= amount;
    }

    /**
     * A change payment without an order: no password up to the no-password limit, else the pay
     * password, from a known device (a new one needs the SMS code) unless device is null.
     */
    private void authorize(Wallet w, long amount, Map<String, Object> b, String device) {
        if (w.pwd == null) {
            if (amount > w.limits.get("noPwd")) {
                throw new Fail("3004", "请先设置支付密码");
            }
            w.limits.put("noPwd", w.limits.get("noPwd") - amount);
        } else if (device == null) {
            checkPwd(w, str(b, "payPwd"));
        } else {
            boolean known = w.devices.isEmpty() || w.devices.contains(device);
            if (!known && (w.deviceCode == null || !w.deviceCode.equals(str(b, "captcha")))) {
                throw new Fail("101", "新设备需要短信验证");
            }
            checkPwd(w, str(b, "payPwd"));
            w.devices.add(device);
            w.deviceCode = null;
        }
    }

    /**
     * The stored password is a SHA-256 hash; a client sends the hash, or the plain password until
     * it has told the server (setting/update) that it hashes.
     */
    private void checkPwd(Wallet w, String given) {
        if (w.pwd == null) {
            throw new Fail("3004", "请先设置支付密码");
        }
        if (w.wrongTries < MAX_TRIES && (given.equals(w.pwd) || !w.sha256 && w.pwd.equals(sha256(given)))) {
            w.wrongTries = 0;
            return;
        }
        if (w.wrongTries < MAX_TRIES && ++w.wrongTries < MAX_TRIES) {
            throw new Fail("3003", "支付密码错误，还可以再试" + (MAX_TRIES - w.wrongTries) + "次");
        }
        throw new Fail("3005", "支付密码错误次数过多，已锁定，请重置支付密码");
    }

    private void split(Packet p) {
        long left = p.amount;
        for (int i = p.count; i > 0; i--) {
            long share = !p.type.equals("rand") ? p.amount / p.count
                    : i == 1 ? left : 1 + (long) (random.nextDouble() * (left / i * 2 - 1));
            p.shares.add(share);
            left -= share;
        }
        p.sentAt = now();
    }

    private long take(Packet p, String u, String nickname, String avatarUrl) {
        Share share = new Share();
        share.userId = u;
        share.nickname = nickname;
        share.avatarUrl = avatarUrl;
        share.amount = p.shares.remove(0);
        share.at = now();
        p.taken.add(share);
        wallet(u).balance += share.amount;
        return share.amount;
    }

    private Map<String, Object> receive(String u, Map<String, Object> b) {
        Packet p = packet(b);
        if (share(p, u) != null) {
            throw new Fail("3014", "你已领取过该红包");
        }
        if (expired(p)) {
            throw new Fail("3011", "红包已过期");
        }
        if (p.senderId.equals(u) ? !p.type.equals("rand") : !p.receiverId.isEmpty() && !p.receiverId.equals(u)) {
            throw new Fail("3012", "不能领取该红包");
        }
        if (p.shares.isEmpty()) {
            throw new Fail("3013", "手慢了，红包派完了");
        }
        long amount = take(p, u, str(b, "nickname"), str(b, "avatarUrl"));
        return map("ID", p.id, "MyAmount", money(amount), "LandingPage", p.landingPage);
    }

    private Map<String, Object> detail(String u, Map<String, Object> b) {
        Packet p = packet(b);
        if (expired(p) && !p.senderId.equals(u) && share(p, u) == null) {
            throw new Fail("3011", "红包已过期");
        }
        List<Object> list = new ArrayList<>();
        for (Share share : p.taken) {
            if (str(b, "recvId").isEmpty() || str(b, "recvId").equals(share.userId)) {
                list.add(map("receiverId", share.userId, "receiverNickname", share.nickname, "receiverAvatarUrl", share.avatarUrl,
                        "redPacketAmount", money(share.amount), "date", date(share.at)));
            }
        }
        return page(head(p, u), list, b);
    }

    private Map<String, Object> record(String u, Map<String, Object> b) {
        boolean sent = "1".equals(str(b, "type"));
        List<Object> list = new ArrayList<>();
        long total = 0;
        List<Packet> all = new ArrayList<>(packets.values());
        Collections.reverse(all);
        for (Packet p : all) {
            Share share = share(p, u);
            if (sent ? p.senderId.equals(u) : share != null) {
                Map<String, Object> item = head(p, u);
                if (!sent) {
                    item.put("redPacketAmount", money(share.amount));
                    item.put("date", date(share.at));
                }
                total += sent ? p.amount : share.amount;
                list.add(item);
            }
        }
        return page(map("totalMoney", money(total), "totalCount", list.size()), list, b);
    }

    private Map<String, Object> head(Packet p, String u) {
        Share mine = share(p, u);
        return map("redPacketId", p.id, "redPacketType", p.type, "redPacketGreeting", p.greeting, "redPacketAmount", money(p.amount),
                "totalMoney", money(p.amount), "totalCount", p.count, "takenCount", p.taken.size(),
                "myAmount", mine == null ? null : money(mine.amount), "senderId", p.senderId, "senderNickname", p.senderNickname,
                "senderAvatarUrl", p.senderAvatarUrl, "receiverId", p.receiverId, "groupId", p.groupId, "date", date(p.sentAt),
                "transferTime", p.type.equals("transfer") ? date(p.sentAt) : null, "landingPage", p.landingPage);
    }

    /**
     * Pages count from 0.
     */
    private Map<String, Object> page(Map<String, Object> head, List<Object> all, Map<String, Object> b) {
        int pageNo = integer(b.get("pageNo"));
        int pageSize = integer(b.get("pageSize"));
        require(pageNo >= 0 && pageSize > 0, "分页参数无效");
        int from = Math.min(all.size(), pageNo * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return map("head", head, "list", new ArrayList<>(all.subList(from, to)),
                "page", map("pageNo", pageNo, "pageSize", pageSize, "totalCount", all.size(), "hasMore", to < all.size()));
    }

    private Map<String, Object> applyPay(String u, Wallet w, Map<String, Object> b) {
        if (str(b, "bankCardId").isEmpty()) {
            // From change: the order is paid at once, and a send with its tradeNo spends it. As
            // with withdraw, no device check: nothing sends a code with this request.
            Order order = order(u, "change", cents(b.get("amount")));
            require(order.amount > 0, "金额无效");
            if (order.amount > w.balance) {
                throw new Fail("3002", "零钱余额不足");
            }
            authorize(w, order.amount, b, null);
            order.paid = true;
            return map("billRef", order.id);
        }
        Card card = null;
        for (Card each : w.cards) {
            card = each.id.equals(str(b, "bankCardId")) ? each : card;
        }
        long amount = cents(b.get("amount"));
        require(card != null && amount > 0, "银行卡或金额无效");
        checkPwd(w, str(b, "payPwd"));
        if (amount > card.dayRemain) {
            throw new Fail("3006", "超出银行卡单日限额");
        }
        Order order = order(u, "card", amount);
        order.card = card;
        order.code = sms(card.phone);
        return map("billRef", order.id);
    }

    /**
     * A paid card order puts the money into change, where a send with its tradeNo takes it.
     */
    private Map<String, Object> verifyPay(String u, Map<String, Object> b) {
        Order order = orders.get(str(b, "billRef"));
        if (order == null || !order.userId.equals(u) || order.card == null || order.paid) {
            throw new Fail("1021", "支付订单无效");
        }
        if (!order.code.equals(str(b, "captcha"))) {
            throw new Fail("3008", "验证码错误");
        }
        if (order.amount > order.card.dayRemain) {
            throw new Fail("3006", "超出银行卡单日限额");
        }
        order.card.dayRemain -= order.amount;
        paid(order);
        return map("orderId", order.id);
    }

    private Order walletOrder(String u, Wallet w, String kind, Map<String, Object> b) {
        long amount = cents(b.get("amount"));
        require(amount > 0 && (kind.equals("AliPay") || kind.equals("WxPay")), "订单参数无效");
        if (amount > w.limits.get(kind)) {
            throw new Fail("3006", "超出" + kind + "限额");
        }
        return order(u, kind, amount);
    }

    private Order order(String u, String kind, long amount) {
        Order order = new Order();
        order.id = next("bill");
        order.userId = u;
        order.kind = kind;
        order.amount = amount;
        orders.put(order.id, order);
        return order;
    }

    private void paid(Order order) {
        Wallet w = wallet(order.userId);
        order.paid = true;
        w.balance += order.amount;
        if (order.card == null) {
            w.limits.put(order.kind, w.limits.get(order.kind) - order.amount);
        }
    }

    private static String aliPayOrder(Order order) {
        return "out_trade_no=" + order.id + "&total_amount=" + money(order.amount) + "&subject=red_packet";
    }

    private Map<String, Object> bindCard(String u, Wallet w, Map<String, Object> b) {
        Bind bind = new Bind();
        bind.userId = u;
        bind.realName = str(b, "realName");
        bind.idNo = str(b, "IDNo");
        require(str(b, "cardNo").matches("\\d{12,19}") && str(b, "phoneNo").matches("1\\d{10}"), "银行卡号或手机号无效");
        if (w.realName == null ? bind.realName.isEmpty() || !validId(bind.idNo) : !w.realName.equals(bind.realName)) {
            throw new Fail("3020", "姓名或身份证号无效");
        }
        bind.card = card(str(b, "bankName").isEmpty() ? "储蓄卡" : str(b, "bankName"), str(b, "cardNo"), str(b, "phoneNo"));
        bind.code = sms(bind.card.phone);
        String smsToken = UUID.randomUUID().toString();
        binds.put(smsToken, bind);
        return map("smsToken", smsToken);
    }

    private Card card(String bankName, String cardNo, String phone) {
        Card card = new Card();
        card.id = next("card");
        card.bankName = bankName;
        card.cardNo = cardNo;
        card.phone = phone;
        card.dayRemain = 500000;
        return card;
    }

    private String sms(String phone) {
        lastSmsCode = String.format("%06d", random.nextInt(1000000));
        System.out.println("SMS to " + phone + ": " + lastSmsCode);
        return lastSmsCode;
    }

    /**
     * Expired packets give their shares left back to the sender's change.
     */
    private void refundExpired() {
        for (Packet p : packets.values()) {
            while (expired(p) && !p.shares.isEmpty()) {
                wallet(p.senderId).balance += p.shares.remove(0);
            }
        }
    }

    private boolean expired(Packet p) {
        return now() - p.sentAt >= PACKET_LIFE;
    }

    private Packet packet(Map<String, Object> b) {
        Packet p = packets.get(str(b, "ID"));
        if (p == null) {
            throw new Fail("3011", "红包不存在");
        }
        return p;
    }

    private static Share share(Packet p, String u) {
        for (Share share : p.taken) {
            if (share.userId.equals(u)) {
                return share;
            }
        }
        return null;
    }

    private Wallet wallet(String u) {
        return wallets.computeIfAbsent(u, key -> new Wallet());
    }

    private long now() {
        return System.currentTimeMillis() + offset;
    }

    private String next(String prefix) {
        return prefix + now() + String.format("%04d", ++serial);
    }

    private static boolean validId(String idNo) {
        if (!idNo.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idNo.charAt(17));
    }

    private static void require(boolean ok, String msg) {
        if (!ok) {
            throw new Fail("3009", msg);
        }
    }

    private static long cents(Object value) {
        try {
            return new BigDecimal(String.valueOf(value)).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            throw new Fail("3009", "数值无效：" + value);
        }
    }

    private static int integer(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new Fail("3009", "数值无效：" + value);
        }
    }

    private static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private static String mask(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    private static String str(Map<String, Object> b, String key) {
        return b.get(key) == null ? "" : String.valueOf(b.get(key));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
