// Stand-in for the provider's account server: to valid credentials it answers the VPN server's address and the expiry date.
// Run: java stubs/AccountServer.java PORT ACCOUNTS VPN_ADDRESS (ACCOUNTS: one "username password expiry" a line).
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class AccountServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            int code = 403;
            String body = "{\"error\":\"Wrong username or password\"}";
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && f[0].equals(query.get("username")) && f[1].equals(query.get("password"))) {
                    code = 200;
                    body = "{\"address\":\"" + args[2] + "\",\"expire\":\"" + f[2] + "\"}";
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
