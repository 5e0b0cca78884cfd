package verifyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's purchase verify server, which can't be had here. It takes
 * PurchaseVerifyTask's POST body {packageName, signature, signedData} and answers {"errorCode":0}
 * when signature is a valid SHA1withRSA signature (Base64) of signedData under the RSA public key it
 * was started with (Base64 X.509), else {"errorCode":1}. Listens on 127.0.0.1 only.
 *
 * Run: java stubs/verifyserver/VerifyServer.java PORT BASE64_PUBLIC_KEY
 */
public class VerifyServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("verify server on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port, String base64PublicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] answer = ("{\"errorCode\":" + (verified(body, key) ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static boolean verified(String body, PublicKey key) {
        try {
            Map<String, String> fields = parseFlatObject(body);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(fields.get("signedData").getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(fields.get("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    /** The string members of a flat JSON object; any other value ends the parse with an error. */
    private static Map<String, String> parseFlatObject(String json) throws IOException {
        Map<String, String> fields = new HashMap<>();
        int[] pos = {skipSpace(json, 0)};
        expect(json, pos, '{');
        while (json.charAt(pos[0]) != '}') {
            String name = readString(json, pos);
            expect(json, pos, ':');
            fields.put(name, readString(json, pos));
            if (json.charAt(pos[0]) == ',') {
                pos[0] = skipSpace(json, pos[0] + 1);
            }
        }
        return fields;
    }

    private static void expect(String json, int[] pos, char c) throws IOException {
        if (json.charAt(pos[0]) != c) {
            throw new IOException("expected " + c + " at " + pos[0]);
        }
        pos[0] = skipSpace(json, pos[0] + 1);
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String readString(String json, int[] pos) throws IOException {
        if (json.charAt(pos[0]) != '"') {
            throw new IOException("expected a string at " + pos[0]);
        }
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
            if (c == '\\') {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos[0] = skipSpace(json, i + 1);
        return sb.toString();
    }
}
