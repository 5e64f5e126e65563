// Stand-in for the app's API server (/app_api/api.php): answers act=login, act=login_check and act=app_check
// from the accounts and the release in stubs/api.properties. Run: java stubs/ApiServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    static final Properties data = new Properties();

    public static void main(String[] args) throws Exception {
        data.load(new FileReader("stubs/api.properties", UTF_8));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_api/api.php", ApiServer::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        String act = q.getOrDefault("act", ""), user = q.getOrDefault("username", "");
        String[] account = data.getProperty("account." + user, "").split("\\|");
        boolean ok = !user.isEmpty() && account[0].equals(q.get("pass"));
        String answer = act.equals("login_check")
                ? (ok ? "success_need_login\n" + user + "\n" + String.join("\n", account) : "error_need_login")
                : act.equals("app_check")
                ? "{\"status\":\"success\",\"versionCode\":\"" + data.getProperty("release.versionCode")
                        + "\",\"content\":\"" + data.getProperty("release.content")
                        + "\",\"url\":\"" + data.getProperty("release.url") + "\"}"
                : ok ? "<p>登录成功</p><script>app.login(\"" + user + "\", \"" + account[0] + "\");</script>"
                : (q.containsKey("pass") ? "<p>用户名或密码错误</p>" : "")
                        + "<form method=\"post\" action=\"api.php?act=login\">用户名 <input name=\"username\"><br>"
                        + "密码 <input type=\"password\" name=\"pass\"><br><input type=\"submit\" value=\"登录\"></form>";
        byte[] body = answer.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (act.equals("login") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return m;
    }
}
