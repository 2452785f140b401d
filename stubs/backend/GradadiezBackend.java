// Stand-in for GradaDiez's PHP backend (app_native_access.php and app_passwd_access.php at
// app.backend-host.example and app.stands-app.example), which is not part of this project.
// A plain JDK program, run on its own: java stubs/backend/GradadiezBackend.java KEYSTORE PASSWORD
// It serves HTTPS on 127.0.0.1:443 and keeps its accounts and sessions in memory while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GradadiezBackend {

    private static final Map<String, String> passwords = new ConcurrentHashMap<>();   // mail -> password
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();    // sess_id -> sess_pass

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/passwd/app_native_access.php", exchange -> answer(exchange, nativeAccess(form(exchange))));
        server.createContext("/passwd/app_passwd_access.php", exchange -> answer(exchange, passwdAccess(form(exchange))));
        server.start();
        System.out.println("GradaDiez backend stand-in listening on https://127.0.0.1:443");
    }

    private static String nativeAccess(Map<String, String> form) {
        switch (form.getOrDefault("mode", "")) {
            case "devuserlog": {
                String userPass = passwords.get(form.getOrDefault("usermail", ""));
                if (userPass == null || !userPass.equals(form.get("userpass")))
                    return "[false, \"El email o la contraseña no son correctos\"]";
                String sessId = UUID.randomUUID().toString();
                String sessPass = UUID.randomUUID().toString();
                sessions.put(sessId, sessPass);
                return session("Bienvenido a GradaDiez", sessId, sessPass);
            }
            case "devchecklog": {
                String sessId = form.getOrDefault("sess_id", "");
                if (!form.getOrDefault("sess_pass", "").equals(sessions.get(sessId)))
                    return "[false, \"La sesión ha caducado\"]";
                return session("Sesión válida", sessId, sessions.get(sessId));
            }
            default:
                return "[false, \"Petición no válida\"]";
        }
    }

    private static String passwdAccess(Map<String, String> form) {
        String userMail = form.getOrDefault("usermail", "");
        switch (form.getOrDefault("mode", "")) {
            case "crtnewusracct":
                if (userMail.isEmpty() || passwords.putIfAbsent(userMail, form.getOrDefault("userpass", "")) != null)
                    return "[false, \"Ya existe una cuenta con el email " + json(userMail) + "\"]";
                return "[true, \"Cuenta creada. Ya puedes entrar en GradaDiez\", {\"mail\": \"" + json(userMail) + "\"}]";
            case "rcvusracct":
                if (!passwords.containsKey(userMail))
                    return "[false, \"No existe ninguna cuenta con el email " + json(userMail) + "\"]";
                return "[true, \"Te hemos enviado un email para recuperar tu contraseña\"]";
            default:
                return "[false, \"Petición no válida\"]";
        }
    }

    private static String session(String message, String sessId, String sessPass) {
        return "[true, \"" + message + "\", {\"app_sess_id\": \"" + sessId + "\", \"app_sess_pass\": \"" + sessPass + "\"}]";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
