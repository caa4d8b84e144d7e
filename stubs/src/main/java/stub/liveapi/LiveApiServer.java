package stub.liveapi;

import com.easefun.polyv.thirdpart.blankj.utilcode.util.ConvertUtils;
import com.easefun.polyv.thirdpart.blankj.utilcode.util.EncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the live platform's HTTP API (not to be had here), on this machine's loopback address:
 * <ul>
 * <li>GET /getMicAuth?channelId&amp;appId&amp;timestamp&amp;sign checks the sign (upper-case MD5 of
 * secret+"appId"+appId+"timestamp"+timestamp+secret; HTTP 403 when it or the app id is wrong) and answers
 * {"code":200,"status":"success","data":HEX}: the AES/CBC-wrapped Base64 of
 * {"connect_channel_key":…,"connect_appId":…}, with a fresh channel key each time;</li>
 * <li>GET /front/getInteractStatus?roomId&amp;sessionId answers the room's link-mic status and whether
 * that session has joined.</li>
 * </ul>
 * Rooms are given as {@code roomId=open|close[,sessionId…]}, the sessions being those that have joined.
 * Run it with {@code java -cp target/classes stub.liveapi.LiveApiServer PORT APP_ID APP_SECRET RTC_APP_ID ROOM…}.
 */
public class LiveApiServer {
    private static final String TOKEN_KEY = "AES_KEY_16_BYTES";
    private static final String TOKEN_IV = "1111000011110000";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], Arrays.copyOfRange(args, 4, args.length));
        System.out.println("live API stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the port (0: a free one); read the port from getAddress(). */
    public static HttpServer start(int port, final String appId, final String appSecret, final String rtcAppId, String... rooms) throws IOException {
        final Map<String, String[]> roomData = new HashMap<>();
        for (String room : rooms) {
            String[] idAndData = room.split("=", 2);
            roomData.put(idAndData[0], idAndData[1].split(","));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getMicAuth", exchange -> {
            Map<String, String> query = query(exchange);
            String sign = EncryptUtils.encryptMD5ToString(appSecret + "appId" + query.get("appId")
                    + "timestamp" + query.get("timestamp") + appSecret);
            if (!appId.equals(query.get("appId")) || !sign.equals(query.get("sign"))) {
                reply(exchange, 403, "{\"code\":403,\"status\":\"error\",\"message\":\"sign error\"}");
                return;
            }
            String token = "{\"connect_channel_key\":\"" + UUID.randomUUID() + "\",\"connect_appId\":\"" + rtcAppId + "\"}";
            reply(exchange, 200, "{\"code\":200,\"status\":\"success\",\"data\":\"" + wrap(token) + "\"}");
        });
        server.createContext("/front/getInteractStatus", exchange -> {
            Map<String, String> query = query(exchange);
            String[] room = roomData.getOrDefault(query.get("roomId"), new String[]{"close"});
            boolean joined = Arrays.asList(room).subList(1, room.length).contains(query.get("sessionId"));
            reply(exchange, 200, "{\"status\":\"" + room[0] + "\",\"join\":" + joined + "}");
        });
        server.start();
        return server;
    }

    /** The token as the link-mic library unwraps it: Base64, then AES/CBC/PKCS5Padding, then hex. */
    private static String wrap(String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TOKEN_KEY.getBytes(), "AES"), new IvParameterSpec(TOKEN_IV.getBytes()));
            byte[] base64 = Base64.getEncoder().encode(token.getBytes(StandardCharsets.UTF_8));
            return ConvertUtils.bytes2HexString(cipher.doFinal(base64));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
