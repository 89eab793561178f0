/*
 * Stand-in for Amazon S3, where the SDK's ZKAmazonS3Manager keeps chat attachments, avatars and
 * voicemail greetings through the AWS Android SDK. The code sets no endpoint, so the AWS client
 * calls https://<bucket>.s3.amazonaws.com (port 443); the JVM is pointed here by settings, not
 * code: -Djdk.net.hosts.file maps those names to 127.0.0.1 and -Djavax.net.ssl.trustStore trusts
 * this server's self-signed certificate (both made by scripts/s3-tls.sh into target/s3).
 *
 * Plain Java on the JDK's HTTPS server on port 443 of the address the hosts file gives the S3 host. It keeps objects in memory per bucket and
 * key: HEAD on the bucket tells its region (us-east-1), PUT stores the body (plain or aws-chunked) with its content type, GET and HEAD return it
 * with its ETag (the MD5 the AWS client checks), DELETE removes it; an unknown bucket, key or
 * access key id gets S3's XML error. On start it publishes the bucket and keys as the
 * (Base64) system properties the KeyManager stand-in answers with (stubs/jni/native-lib.c).
 *
 * Start: S3Server.start(bucket, accessKey, secretKey); the key store is target/s3/s3-key.p12 or
 * the file named by the system property s3.keyStore (password "changeit").
 */
package s3;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class S3Server {

    /** a virtual-hosted name: bucket.s3.amazonaws.com, bucket.s3-us-west-1.amazonaws.com, ... */
    private static final java.util.regex.Pattern VIRTUAL_HOST = java.util.regex.Pattern.compile("(.+?)\\.s3[.-].*amazonaws\\.com");

    private static final class S3Object {
        final byte[] data;
        final String type, etag;
        final ZonedDateTime modified = ZonedDateTime.now(ZoneOffset.UTC);

        S3Object(byte[] data, String type) throws Exception {
            this.data = data;
            this.type = type == null ? "binary/octet-stream" : type;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            this.etag = "\"" + hex + "\"";
        }
    }

    private static S3Server running;

    private final HttpsServer https;
    private final String bucket, accessKey, secretKey;
    private final Map<String, S3Object> objects = new ConcurrentHashMap<>();

    private S3Server(HttpsServer https, String bucket, String accessKey, String secretKey) {
        this.https = https;
        this.bucket = bucket;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /** starts the server once per JVM (port 443 is fixed) and publishes its settings */
    public static synchronized S3Server start(String bucket, String accessKey, String secretKey) throws Exception {
        if (running == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("s3.keyStore", "target/s3/s3-key.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's TLS, whatever providers a host installs
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("s3.amazonaws.com"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            running = new S3Server(https, bucket, accessKey, secretKey);
            https.createContext("/", running::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        running.publishSettings();
        return running;
    }

    /** sets the Base64 properties the KeyManager stand-in answers the bucket and keys with */
    public void publishSettings() {
        Base64.Encoder b64 = Base64.getEncoder();
        System.setProperty("keymanager.s3Bucket", b64.encodeToString(bucket.getBytes(UTF_8)));
        System.setProperty("keymanager.customAccessKey", b64.encodeToString(accessKey.getBytes(UTF_8)));
        System.setProperty("keymanager.customSecretKey", b64.encodeToString(secretKey.getBytes(UTF_8)));
    }

    /** the stored bytes of an object, or null */
    public byte[] object(String key) {
        S3Object o = objects.get(key);
        return o == null ? null : o.data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String name, key;
            java.util.regex.Matcher virtual = VIRTUAL_HOST.matcher(host);
            if (virtual.matches()) {
                name = virtual.group(1);
                key = path.substring(1);
            } else { // path style
                int slash = path.indexOf('/', 1);
                name = slash < 0 ? path.substring(1) : path.substring(1, slash);
                key = slash < 0 ? "" : path.substring(slash + 1);
            }
            key = java.net.URLDecoder.decode(key.replace("+", "%2B"), UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.contains("Credential=" + accessKey + "/")) {
                error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
                return;
            }
            if (!bucket.equals(name)) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
                return;
            }
            if (key.isEmpty()) { // HEAD bucket: the AWS client asks where the bucket is
                ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
                ex.sendResponseHeaders(200, -1);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PUT": {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                    if (sha != null && sha.startsWith("STREAMING-")) body = unchunk(body);
                    S3Object o = new S3Object(body, ex.getRequestHeaders().getFirst("Content-Type"));
                    objects.put(key, o);
                    ex.getResponseHeaders().set("ETag", o.etag);
                    ex.sendResponseHeaders(200, -1);
                    break;
                }
                case "GET":
                case "HEAD": {
                    S3Object o = objects.get(key);
                    if (o == null) {
                        error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                        return;
                    }
                    ex.getResponseHeaders().set("ETag", o.etag);
                    ex.getResponseHeaders().set("Content-Type", o.type);
                    ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(o.modified));
                    if ("HEAD".equals(ex.getRequestMethod())) {
                        ex.getResponseHeaders().set("Content-Length", String.valueOf(o.data.length));
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, o.data.length == 0 ? -1 : o.data.length);
                        ex.getResponseBody().write(o.data);
                    }
                    break;
                }
                case "DELETE":
                    objects.remove(key);
                    ex.sendResponseHeaders(204, -1);
                    break;
                default:
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (Exception e) {
            error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** the payload of an aws-chunked body: "hexsize;chunk-signature=...\r\n<data>\r\n" until size 0 */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') eol++;
            String head = new String(body, i, eol - i, UTF_8);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId></Error>").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, xml.length);
            ex.getResponseBody().write(xml);
        }
    }
}
