// Stand-in for the outside servers the app contacts, written from its callers:
// speedtest.net's client config and server list (SpeedTestHandler), the mivoro.com fallback server list,
// the speed test servers those lists name (random pictures for HttpDownloadTest, upload.php for HttpUploadTest)
// and the IMEI lookup page of lookup.unlockr.ca (DownloadIMEI).
// It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS, with a certificate it makes with keytool).
// The client maps the host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts and trusts the
// certificate with -Djavax.net.ssl.trustStore=<build dir>/stub-truststore.jks -Djavax.net.ssl.trustStorePassword=changeit.
// By hand: java -cp <test classes> stubserver.StandInServer [lat lon]   (lat lon: the client position it reports)
//          java -cp <test classes> stubserver.StandInServer --keys      (only makes the key and trust stores)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final String PASSWORD = "changeit";
    /** Host names the certificate is made for (all of them are mapped to 127.0.0.1 by stubs/server/hosts). */
    public static final String[] HOSTS = {"www.speedtest.net", "www.mivoro.com", "lookup.unlockr.ca",
            "speedtest.amsterdam.example", "speedtest.frankfurt.example", "speedtest.hanoi.example",
            "speedtest.newyork.example", "speedtest.sydney.example"};
    /** The speed test servers of the list: lat, lon, name, country, cc, host. All point at this server. */
    public static final String[][] SERVERS = {
            {"52.3740", "4.8897", "Amsterdam", "Netherlands", "NL", "speedtest.amsterdam.example"},
            {"50.1109", "8.6821", "Frankfurt", "Germany", "DE", "speedtest.frankfurt.example"},
            {"21.0285", "105.8542", "Hanoi", "Vietnam", "VN", "speedtest.hanoi.example"},
            {"40.7128", "-74.0060", "New York", "United States", "US", "speedtest.newyork.example"},
            {"-33.8688", "151.2093", "Sydney", "Australia", "AU", "speedtest.sydney.example"}};
    /** A small table of type allocation codes (first 8 IMEI digits): brand, model, model number. */
    public static final Map<String, String[]> TACS = new TreeMap<>();

    static {
        TACS.put("35545506", new String[]{"Samsung", "Galaxy S7", "SM-G930F"});
        TACS.put("35332510", new String[]{"Apple", "iPhone 6s", "A1688"});
        TACS.put("86891203", new String[]{"Xiaomi", "Redmi Note 8", "M1908C3JG"});
        TACS.put("35875009", new String[]{"Google", "Pixel 4", "G020I"});
    }

    public static double clientLat = 52.52, clientLon = 13.40;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("--keys")) {
            System.out.println("Trust store " + trustStore() + ", key store " + ensureKeys());
            return;
        }
        if (args.length >= 2) {
            start(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
        } else {
            start(clientLat, clientLon);
        }
        System.out.println("Stand-in server on 127.0.0.1:80 and :443, client at " + clientLat + "," + clientLon
                + ", trust store " + trustStore());
    }

    /** Starts both listeners; the client position is what speedtest-config.php answers. */
    public static synchronized void start(double lat, double lon) throws Exception {
        stop();
        clientLat = lat;
        clientLon = lon;
        // the highest-priority provider's TLS (under Robolectric that is Conscrypt: the JDK's own TLS code then
        // fails to initialise, as it looks up EC parameters through Conscrypt)
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ensureKeys())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/speedtest-config.php", StandInServer::config);
            server.createContext("/speedtest-servers-static.php", StandInServer::serverList);
            server.createContext("/server_list.xml", StandInServer::serverList);
            server.createContext("/speedtest/", StandInServer::speedTest);
            server.createContext("/imei/", StandInServer::imei);
            server.setExecutor(executor);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
        https = null;
        executor = null;
    }

    public static File trustStore() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-truststore.jks"));
    }

    /**
     * Makes (once) the server's key pair and certificate and the clients' trust store holding that certificate.
     * Must run before the client JVM's first HTTPS connection: its default SSL context reads the trust store once.
     */
    public static synchronized File ensureKeys() throws IOException, InterruptedException {
        File trust = trustStore().getAbsoluteFile();
        File keys = new File(trust.getParentFile(), "stub-keystore.p12");
        File cert = new File(trust.getParentFile(), "stub-cert.pem");
        if (keys.isFile() && trust.isFile()) {
            return keys;
        }
        trust.getParentFile().mkdirs();
        keys.delete();
        trust.delete();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOSTS) {
            san.append(",dns:").append(host);
        }
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in server", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", PASSWORD);
        return keys;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** speedtest-config.php: the client's own position */
    private static void config(HttpExchange ex) throws IOException {
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<client lat=\"" + clientLat
                + "\" lon=\"" + clientLon + "\" isp=\"Stand-in ISP\" />\n</settings>\n");
    }

    /** speedtest-servers-static.php and server_list.xml: one server per line, each pointing at this server */
    private static void serverList(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<servers>\n");
        for (String[] s : SERVERS) {
            sb.append("<server url=\"http://").append(s[5]).append("/speedtest/upload.php\" lat=\"").append(s[0])
                    .append("\" lon=\"").append(s[1]).append("\" name=\"").append(s[2]).append("\" country=\"")
                    .append(s[3]).append("\" cc=\"").append(s[4]).append("\" sponsor=\"Stand-in ").append(s[2])
                    .append("\" host=\"").append(s[5]).append(":80\" />\n");
        }
        sb.append("</servers>\n</settings>\n");
        send(ex, 200, "text/xml", sb.toString());
    }

    private static final Pattern RANDOM_FILE = Pattern.compile(".*/random(\\d+)x(\\d+)\\.jpg");

    /** randomWxH.jpg: W*H random bytes; upload.php: "size=N" with the count of bytes received */
    private static void speedTest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = RANDOM_FILE.matcher(path);
        if (m.matches() && "GET".equals(ex.getRequestMethod())) {
            long size = Long.parseLong(m.group(1)) * Long.parseLong(m.group(2));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, size);
            byte[] buffer = new byte[65536];
            try (OutputStream out = ex.getResponseBody()) {
                for (long left = size; left > 0; left -= buffer.length) {
                    ThreadLocalRandom.current().nextBytes(buffer);
                    out.write(buffer, 0, (int) Math.min(buffer.length, left));
                }
            }
        } else if (path.endsWith("/upload.php") && "POST".equals(ex.getRequestMethod())) {
            long count = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = ex.getRequestBody()) {
                for (int len; (len = in.read(buffer)) != -1; ) {
                    count += len;
                }
            }
            send(ex, 200, "text/plain", "size=" + count);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** /imei/<imei>: label and value lines, as DownloadIMEI reads them, for IMEIs whose TAC the table holds */
    private static void imei(HttpExchange ex) throws IOException {
        String imei = ex.getRequestURI().getPath().substring("/imei/".length());
        String[] device = imei.length() >= 8 ? TACS.get(imei.substring(0, 8)) : null;
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<meta name=\"description\" content=\"Brand, model and blacklist status of a phone")
                .append(" from its IMEI number\">\n<title>IMEI lookup</title></head><body>\n");
        sb.append("<h1>IMEI lookup</h1>\n<p>IMEI ").append(imei).append("</p>\n");
        if (device == null || !imei.matches("\\d{15}")) {
            sb.append("<p>No information was found for this IMEI.</p>\n");
        } else {
            String[][] lines = {{"Brand", device[0]}, {"Model", device[1]}, {"Model Number", device[2]},
                    {"Blacklist Status", luhnValid(imei) ? "Clean" : "Invalid check digit"},
                    {"Warranty", "Not available"}, {"Warranty End Date", "Not available"}};
            for (String[] line : lines) {
                sb.append("<p>").append(line[0]).append(":</p>\n<p>").append(line[1]).append("</p>\n");
            }
        }
        sb.append("<p>Learn more</p>\n");
        sb.append("<p>An IMEI has 15 digits: the type allocation code (8 digits, the first 2 naming the reporting")
                .append(" body) identifies the maker and the model, the next 6 digits are the serial number of the")
                .append(" unit and the last one is a Luhn check digit computed from the 14 before it. The type")
                .append(" allocation code alone tells the brand and the model; whether a unit is reported lost or")
                .append(" stolen is a property of the whole number.</p>\n");
        sb.append("<p>This page is a local stand-in for the lookup site and knows only a few type allocation")
                .append(" codes. It answers every lookup in the same form: a label line followed by its value line.")
                .append("</p>\n</body></html>\n");
        send(ex, 200, "text/html; charset=UTF-8", sb.toString());
    }

    private static boolean luhnValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
