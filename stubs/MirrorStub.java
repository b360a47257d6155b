/*
 * Stand-in for the outside servers the app talks to, which cannot be reached here:
 *  - its mirror origins https://mirror1.example ... https://mirror5.example (the site, /app-config.json,
 *    /probe.txt, /v1/telemetry/domain_probe, /v1/client-errors, /v1/notifications/unread);
 *  - its DoH resolvers https://doh.pub/dns-query and https://cloudflare-dns.com/dns-query (RFC 8484 GET).
 * One HTTPS server on 127.0.0.1 (JDK only). Everything it returns comes from files: GET/HEAD serve
 * <root>/<host>/<path> (a directory serves its index.html), POST bodies are appended to
 * <root>/<host>/<path with '/' -> '_'>.log, DNS answers come from the hosts file less its loopback
 * entries, which no public resolver gives: a name held only on this machine gets an empty answer, and
 * the app, whose DoH refuses loopback answers, reaches it through the system resolver (the hosts file).
 * The app reaches it through -Djdk.net.hosts.file=<hosts> and -Djavax.net.ssl.trustStore=<truststore.p12>
 * (key material and hosts file: build/stub-keys.sh).
 *
 * usage: java stubs/MirrorStub.java <root> <hostsfile> <keystore.p12> <storepass> [port, default 443]
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class MirrorStub {
    static Path root, hosts;

    public static void main(String[] a) throws Exception {
        root = Paths.get(a[0]);
        hosts = Paths.get(a[1]);
        int port = a.length > 4 ? Integer.parseInt(a[4]) : 443;
        char[] pass = a[3].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(a[2]))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", MirrorStub::handle);
        s.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            String dnsParam = null;
            String query = x.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) if (kv.startsWith("dns=")) dnsParam = kv.substring(4);
            if (method.equals("POST")
                    && (path.equals("/v1/telemetry/domain_probe") || path.equals("/v1/client-errors"))) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Path log = root.resolve(host).resolve(path.substring(1).replace('/', '_') + ".log");
                Files.createDirectories(log.getParent());
                Files.writeString(log, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("POST " + host + " " + path + " " + body);
                x.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && path.equals("/dns-query") && dnsParam != null) {
                byte[] out = dns(Base64.getUrlDecoder().decode(dnsParam));
                x.getResponseHeaders().set("Content-Type", "application/dns-message");
                x.sendResponseHeaders(200, out.length);
                x.getResponseBody().write(out);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                Path f = root.resolve(host).resolve(path.substring(1));
                if (Files.isDirectory(f)) f = f.resolve("index.html");
                if (!Files.isRegularFile(f)) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(f);
                x.getResponseHeaders().set("Content-Type", type(f.getFileName().toString()));
                if (method.equals("HEAD")) {
                    x.sendResponseHeaders(200, -1);
                } else {
                    x.sendResponseHeaders(200, data.length);
                    x.getResponseBody().write(data);
                }
            } else {
                x.sendResponseHeaders(405, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".txt")) return "text/plain";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Answers one DNS wire-format query (RFC 1035 / 8484) from the hosts file. */
    static byte[] dns(byte[] q) throws IOException {
        int p = 12;
        StringBuilder name = new StringBuilder();
        while (q[p] != 0) {
            int len = q[p] & 0xff;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, p + 1, len, StandardCharsets.US_ASCII));
            p += len + 1;
        }
        p++; // end of name
        int qtype = ((q[p] & 0xff) << 8) | (q[p + 1] & 0xff);
        int qEnd = p + 4;
        String wanted = name.toString().toLowerCase(Locale.ROOT);
        boolean known = false;
        List<byte[]> addrs = new ArrayList<>();
        for (String line : Files.readAllLines(hosts)) {
            String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (f.length < 2) continue;
            for (int i = 1; i < f.length; i++) {
                if (!f[i].toLowerCase(Locale.ROOT).equals(wanted)) continue;
                known = true;
                boolean v6 = f[0].contains(":");
                InetAddress a = InetAddress.getByName(f[0]);
                if (a.isLoopbackAddress()) continue;
                if ((qtype == 1 && !v6) || (qtype == 28 && v6)) addrs.add(a.getAddress());
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(q, 0, 2); // id
        d.writeShort(0x8080 | (q[2] & 0x01) << 8 | (known ? 0 : 3)); // QR, RD as asked, RA; NOERROR / NXDOMAIN
        d.writeShort(1);
        d.writeShort(addrs.size());
        d.writeShort(0);
        d.writeShort(0);
        d.write(q, 12, qEnd - 12); // the question as asked
        for (byte[] ip : addrs) {
            d.writeShort(0xc00c); // pointer to the question's name
            d.writeShort(qtype);
            d.writeShort(1); // IN
            d.writeInt(60); // TTL
            d.writeShort(ip.length);
            d.write(ip);
        }
        return o.toByteArray();
    }
}
