// Stand-in for the three https hosts the app posts to (report upload, study create, licence
// check), served on 127.0.0.1:443 with a key from a PKCS12 keystore; uploads are kept under a
// data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServers {
    private static final int PORT = 443;
    private static final String REPORT_LINK = "http://api.studyserver.example/Report.php?id=";
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ID_LENGTH = 8;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File reportsDir;
    private final File uploadsDir;
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private HostServers(HttpsServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.reportsDir = new File(dataDir, "reports");
        this.uploadsDir = new File(dataDir, "uploads");
    }

    public static HostServers start(String keystorePath, String password, File dataDir) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystorePath);
        try {
            keyStore.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);

        final HostServers servers = new HostServers(server, executor, dataDir);
        servers.reportsDir.mkdirs();
        servers.uploadsDir.mkdirs();
        server.createContext("/tmc/upload.py", new FormHandler("/tmc/upload.py") {
            @Override
            String answer(Map<String, String> form) throws IOException {
                return servers.uploadReport(form);
            }
        });
        server.createContext("/tmc_create.php", new FormHandler("/tmc_create.php") {
            @Override
            String answer(Map<String, String> form) throws IOException {
                return servers.createStudy(form);
            }
        });
        server.createContext("/lic_valid.php", new FormHandler("/lic_valid.php") {
            @Override
            String answer(Map<String, String> form) {
                // No licence keys exist here, so every key is refused.
                return "invalid licence key";
            }
        });
        server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        stopped.countDown();
    }

    /** Args: keystore path, keystore password, data folder. Runs until the process ends. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: HostServers <keystore.p12> <password> <data folder>");
            System.exit(2);
        }
        final HostServers servers = start(args[0], args[1], new File(args[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                servers.stop();
            }
        }));
        System.out.println("HostServers listening on https://127.0.0.1:" + PORT);
        servers.stopped.await();
    }

    /** Keeps the report upload per study and answers with the report link for its web id. */
    private String uploadReport(Map<String, String> form) throws IOException {
        String studyId = form.get("studyid");
        String webId = form.get("webid");
        if (isBlank(studyId) || isBlank(webId)) {
            return "error: studyid and webid are required";
        }
        writeForm(new File(reportsDir, safeName(studyId) + ".txt"), form);
        return REPORT_LINK + webId.trim();
    }

    /** Keeps the study form under a new web id and answers with that id. */
    private String createStudy(Map<String, String> form) throws IOException {
        if (isBlank(form.get("studyid"))) {
            return "error: studyid is required";
        }
        synchronized (this) {
            String id;
            File file;
            do {
                id = newId();
                file = new File(uploadsDir, id + ".txt");
            } while (file.exists());
            writeForm(file, form);
            return id;
        }
    }

    private String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ID_LENGTH; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /** One field a line as name=value; backslashes and line breaks in values are escaped. */
    private synchronized void writeForm(File file, Map<String, String> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            sb.append(e.getKey()).append('=').append(escape(e.getValue())).append('\n');
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String safeName(String name) {
        String safe = name.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.length() > 100 ? safe.substring(0, 100) : safe;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Reads an application/x-www-form-urlencoded POST body and replies with plain text. */
    private abstract static class FormHandler implements HttpHandler {
        private final String path;

        FormHandler(String path) {
            this.path = path;
        }

        abstract String answer(Map<String, String> form) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                int status = 200;
                String reply;
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    status = 404;
                    reply = "not found";
                } else if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    status = 405;
                    reply = "POST only";
                } else {
                    Map<String, String> form;
                    try {
                        form = parseForm(readBody(exchange.getRequestBody()));
                    } catch (IllegalArgumentException e) {
                        form = null;
                    }
                    if (form == null) {
                        status = 400;
                        reply = "error: malformed form body";
                    } else {
                        reply = answer(form);
                    }
                }
                sendText(exchange, status, reply);
            } finally {
                exchange.close();
            }
        }
    }

    /** Answers with a plain-text body; the video player stand-in answers the same way. */
    static void sendText(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
