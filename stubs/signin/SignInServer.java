/*
 * Stand-in for the sign-in service, which can't be had here: an HTTP server on a free loopback port that answers the
 * app's login form from the accounts its caller registers. Point the app's config_url setting at url().
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {

    private final HttpServer server;
    private final HashMap<String, Object[]> accounts = new HashMap<>();
    public int requests;

    public SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login", this::login);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    public void addAccount(String pin, LocalDate validity, JSONArray servers) {
        accounts.put(pin, new Object[]{validity, servers});
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        requests++;
        HashMap<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        Object[] account = accounts.get(form.get("tag"));
        byte[] reply;
        try {
            JSONObject data = new JSONObject();
            long days = account == null ? -1 : ChronoUnit.DAYS.between(LocalDate.now(), (LocalDate) account[0]);
            if (account == null)
                data.put("response_code", "0").put("message", "Unknown PIN");
            else if (days < 0)
                data.put("response_code", "2").put("message", "PIN expired on " + account[0]);
            else {
                JSONArray servers = (JSONArray) account[1];
                String ip = servers.getJSONObject(0).getString("ip");
                data.put("response_code", "1").put("server_ip", ip).put("server_ip_du", ip).put("expire_in_days", String.valueOf(days))
                        .put("validity_date", account[0].toString()).put("ip_bundle", servers);
            }
            String encoded = "00" + Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
            reply = new JSONObject().put("data", encoded).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
