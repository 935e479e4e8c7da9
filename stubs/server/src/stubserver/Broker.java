package stubserver;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The realtime-message broker the backend names in its "interactive.mqtt.connect" answer, standing
 * in for the service's MQTT host: Debian's mosquitto on 127.0.0.1 and a free port, speaking TLS
 * with a certificate made at start (keytool, or openssl when no keytool is found), one account per
 * member (password file made with mosquitto_passwd) and one for the server itself. The server opens
 * each app client's persistent session (cleanSession=false) and subscribes it to the member's topic,
 * and publishes chat messages to that topic.
 */
final class Broker {
    static final String SERVER_USER = "stubserver";

    final Path dir;
    final int port;
    final File trustStore;
    final String trustStorePassword;
    private final String serverPassword;
    private final SSLSocketFactory sslFactory;
    private Process process;
    private MqttClient publisher;

    private Broker(Path dir, int port, File trustStore, String trustStorePassword, String serverPassword,
                   SSLSocketFactory sslFactory) {
        this.dir = dir;
        this.port = port;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.serverPassword = serverPassword;
        this.sslFactory = sslFactory;
    }

    /** Makes the certificate, the password file and the config in a temp dir, then runs mosquitto. */
    static Broker start(Map<String, String> accounts, String secret) throws Exception {
        Path dir = Files.createTempDirectory("stubserver-broker");
        String pw = secret.substring(0, 16);
        Certificate cert = makeCertificate(dir, pw);
        File trust = dir.resolve("truststore.p12").toFile();
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stubserver-broker", cert);
        try (FileOutputStream out = new FileOutputStream(trust)) {
            ts.store(out, pw.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);

        String serverPassword = secret.substring(16);
        StringBuilder passwd = new StringBuilder(SERVER_USER + ":" + serverPassword + "\n");
        for (Map.Entry<String, String> a : accounts.entrySet()) passwd.append(a.getKey()).append(':').append(a.getValue()).append('\n');
        Path passwdFile = dir.resolve("passwd");
        Files.write(passwdFile, passwd.toString().getBytes(StandardCharsets.UTF_8));
        run(dir, tool("mosquitto_passwd"), "-U", passwdFile.toString());

        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String conf = "per_listener_settings false\n"
                + "allow_anonymous false\n"
                + "password_file " + passwdFile + "\n"
                + "persistence false\n"
                + "user " + System.getProperty("user.name") + "\n"
                + "log_dest file " + dir.resolve("mosquitto.log") + "\n"
                + "log_type error\nlog_type warning\nlog_type notice\nlog_type information\n"
                + "listener " + port + " 127.0.0.1\n"
                + "certfile " + dir.resolve("cert.pem") + "\n"
                + "keyfile " + dir.resolve("key.pem") + "\n";
        Path confFile = dir.resolve("mosquitto.conf");
        Files.write(confFile, conf.getBytes(StandardCharsets.UTF_8));

        Broker b = new Broker(dir, port, trust, pw, serverPassword, ctx.getSocketFactory());
        b.process = new ProcessBuilder(tool("mosquitto"), "-c", confFile.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.out").toFile()).start();
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                b.publisher();
                break;
            } catch (MqttException e) {
                if (!b.process.isAlive() || System.currentTimeMillis() > deadline) {
                    String log = new String(Files.readAllBytes(dir.resolve("mosquitto.out")), StandardCharsets.UTF_8);
                    b.stop();
                    throw new IllegalStateException("mosquitto did not start: " + e + "\n" + log, e);
                }
                Thread.sleep(100);
            }
        }
        return b;
    }

    String url() {
        return "ssl://127.0.0.1:" + port;
    }

    /**
     * Opens the app client's persistent session and subscribes it to the member's topic, so that the
     * app, which connects with cleanSession=false and never subscribes, receives what is sent there.
     */
    synchronized void openSession(String clientId, String user, String password, String topic) throws MqttException {
        MqttClient c = new MqttClient(url(), clientId, new MemoryPersistence());
        try {
            c.connect(options(user, password, false));
            c.subscribe(topic, 1);
            c.disconnect();
        } finally {
            c.close();
        }
    }

    synchronized void publish(String topic, String payload) throws MqttException {
        MqttMessage m = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        m.setQos(1);
        publisher().publish(topic, m);
    }

    private MqttClient publisher() throws MqttException {
        if (publisher != null && publisher.isConnected()) return publisher;
        if (publisher == null) publisher = new MqttClient(url(), SERVER_USER + "-" + port, new MemoryPersistence());
        publisher.connect(options(SERVER_USER, serverPassword, true));
        return publisher;
    }

    private MqttConnectOptions options(String user, String password, boolean clean) {
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(clean);
        o.setUserName(user);
        o.setPassword(password.toCharArray());
        o.setSocketFactory(sslFactory);
        o.setConnectionTimeout(10);
        return o;
    }

    synchronized void stop() {
        try {
            if (publisher != null) {
                if (publisher.isConnected()) publisher.disconnectForcibly(1000);
                publisher.close();
            }
        } catch (MqttException e) {
            // the broker goes away below
        }
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temp dir left behind
        }
    }

    /** Writes cert.pem and key.pem (CN and SAN 127.0.0.1 / localhost) into dir and returns the certificate. */
    private static Certificate makeCertificate(Path dir, String pw) throws Exception {
        String keytool = Paths.keytool();
        if (keytool != null) {
            File p12 = dir.resolve("broker.p12").toFile();
            run(dir, keytool, "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", p12.toString(),
                    "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12)) {
                ks.load(in, pw.toCharArray());
            }
            Key key = ks.getKey("broker", pw.toCharArray());
            Certificate cert = ks.getCertificate("broker");
            pem(dir.resolve("key.pem"), "PRIVATE KEY", key.getEncoded());
            pem(dir.resolve("cert.pem"), "CERTIFICATE", cert.getEncoded());
            return cert;
        }
        run(dir, tool("openssl"), "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", dir.resolve("key.pem").toString(),
                "-out", dir.resolve("cert.pem").toString(), "-days", "3650", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost");
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("cert.pem"))));
    }

    private static void pem(Path file, String type, byte[] der) throws IOException {
        String text = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void run(Path dir, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException(cmd[0] + " failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A program from PATH, /usr/sbin or /usr/bin (mosquitto lives in /usr/sbin on Debian). */
    static String tool(String name) {
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) for (String d : path.split(File.pathSeparator)) dirs.add(d);
        dirs.add("/usr/sbin");
        dirs.add("/usr/bin");
        dirs.add("/usr/local/sbin");
        for (String d : dirs) {
            File f = new File(d, name);
            if (f.canExecute()) return f.getAbsolutePath();
        }
        throw new IllegalStateException(name + " not found (apt-get install -y mosquitto openssl)");
    }

    private static final class Paths {
        static String keytool() {
            File f = new File(System.getProperty("java.home"), "bin/keytool");
            if (f.canExecute()) return f.getAbsolutePath();
            try {
                return tool("keytool");
            } catch (IllegalStateException e) {
                return null;
            }
        }
    }
}
