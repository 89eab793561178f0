/*
 * Stand-in for the vendor's web API backend: the server behind the SDK's WebApiClientV2 ->
 * ConnectionUtil -> NetworkUtility, which can't be had here. Plain Java on the JDK's HTTP server,
 * listening on loopback. It checks the Basic authentication (vendor user and password) and the
 * user tokens the SDK sends, keeps its state in memory (users, validation codes and an outbox of
 * the SMS and voice calls that carry them, tokens, balances, profiles and virtual numbers, the
 * user's own avatar (set through the SIM profile, handed out by registered-user lookups),
 * bundles, transfers, missed calls, address books, invitations, top-up orders, SIP
 * registrations, through which it routes calls between users' engines) and computes every
 * answer from that state and from data.json beside it (countries, rates, currencies, virtual
 * numbers, bundles, products). google/verify refuses a bare Play token (Play can't be asked here)
 * and credits a purchase whose data carries Play's signature under the app's licence key (the
 * system property backend.playKey; a test may sign with the matching private key);
 * products/buy gives a top-up page on this server whose order stays unpaid (payment is a billing
 * service, not rebuilt). On start it publishes its base URL and vendor credentials as the system
 * properties the KeyManager stand-in (stubs/jni/native-lib.c) answers from. When a new number signs
 * up, its IM server sends each user whose uploaded address book holds that number a contact-joined
 * event, the number a sign-up award for its sign-up credit, and each user who invited the number an
 * invitation award for the invitation credit it is given (events queued while the user is offline).
 *
 * Start: Backend.start(port, vendorName, vendorUser, vendorPassword) (port 0 picks a free one), or
 * java -cp target/classes backend.Backend PORT VENDOR USER PASSWORD. The data file is
 * stubs/backend/data.json, or the file named by the system property backend.data.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class Backend {

    /** results the SDK knows: insufficient credit, unknown id, unknown bundle type/area */
    static final int INSUFFICIENT = 920, UNKNOWN_ID = 990, NO_TYPE = 980, NO_BUNDLES = 986, NO_RECIPIENT = 950,
            NOT_VERIFIED = 1;

    private static final class User {
        String id, phone, country, currency, token, device, pushToken, sipToken, imToken;
        /** the picture of the user's own (SIM) profile, which registered-user lookups hand to contacts */
        String avatar = "";
        /** IM: events waiting for the user's connection, the user's message archive, blocked numbers */
        final List<Map<String, Object>> imQueue = new ArrayList<>(), imArchive = new ArrayList<>();
        final Set<String> blocked = new LinkedHashSet<>();
        long lastActive;
        BigDecimal balance;
        LocalDate creditExpiry;
        final Set<String> addressBook = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
        final List<Map<String, Object>> missedCalls = new ArrayList<>(), bundles = new ArrayList<>(),
                callRequests = new ArrayList<>(), transfers = new ArrayList<>();
        final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
        final Map<String, Integer> ratings = new LinkedHashMap<>();
    }

    private static final class Validation {
        String token, id, phone, country, type, language, code;
        long created;
        int tries;
    }

    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final String vendor, vendorUser, vendorPassword;
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    /** SIP registrations: a user's number -> the contact its calls are routed to */
    private final Map<String, SipContact> sipContacts = new HashMap<>();
    private final Map<String, Validation> validations = new HashMap<>();
    private final Map<String, String> latestValidation = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** the tokens of the Play purchases credited so far */
    private final Set<String> creditedPurchases = new HashSet<>();
    /** running stand-ins by the SIP domain (vendor name) their logins hand out, for the SIP engine stand-in */
    private static final Map<String, Backend> SIP_DOMAINS = new java.util.concurrent.ConcurrentHashMap<>();
    private final ServerSocket im;
    private final Map<String, ImSession> imSessions = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private long lastArchive;

    private Backend(int port, String vendor, String vendorUser, String vendorPassword) throws IOException {
        this.vendor = vendor;
        this.vendorUser = vendorUser;
        this.vendorPassword = vendorPassword;
        this.data = map(Json.parse(Files.readString(Path.of(System.getProperty("backend.data", "stubs/backend/data.json")))));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        im = new ServerSocket();
        im.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? 0 : num(data.get("xmppPort")).intValue()));
    }

    /** starts a server on loopback and publishes its settings for the KeyManager stand-in */
    public static Backend start(int port, String vendor, String vendorUser, String vendorPassword) throws IOException {
        Backend backend = new Backend(port, vendor, vendorUser, vendorPassword);
        backend.http.start();
        Thread accept = new Thread(backend::acceptIm, "backend IM");
        accept.setDaemon(true);
        accept.start();
        backend.publishSettings();
        SIP_DOMAINS.put(vendor, backend);
        return backend;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: backend.Backend PORT VENDOR_NAME VENDOR_USER VENDOR_PASSWORD");
            System.exit(2);
        }
        Backend backend = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println(backend.url());
    }

    /** sets the system properties the KeyManager stand-in answers with to this server's settings */
    public void publishSettings() {
        System.setProperty("keymanager.vendorName", vendor);
        System.setProperty("keymanager.vendorUser", vendorUser);
        System.setProperty("keymanager.vendorPassword", vendorPassword);
        System.setProperty("keymanager.baseUrl", url());
    }

    public String url() {
        return "http://" + host() + ":" + http.getAddress().getPort();
    }

    /** where the IM server listens (the login's im.xmpp server and port) */
    public InetSocketAddress imAddress() {
        return (InetSocketAddress) im.getLocalSocketAddress();
    }

    public void stop() {
        SIP_DOMAINS.remove(vendor, this);
        http.stop(0);
        try {
            im.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** the running stand-in whose logins hand out this SIP domain, or null */
    public static Backend sipDomain(String domain) {
        return domain == null ? null : SIP_DOMAINS.get(domain);
    }

    /** the SIP user agent (engine) holding a user's registration: the calls routed to that user reach it */
    public interface SipContact {
        /** a call from a number arrives; false when the line is taken (the caller hears busy) */
        boolean ring(String from);

        /** the caller gave up before the call was answered */
        void cancel(String from);
    }

    /**
     * REGISTER: when user and token are the SIP credentials a user got at its last login, its calls
     * are routed to contact from now on. Returns whether they were.
     */
    public synchronized boolean sipRegister(String user, String token, SipContact contact) {
        User u = userByPhone(digits(user));
        if (u == null || u.sipToken == null || !u.sipToken.equals(token)) return false;
        sipContacts.put(u.phone, contact);
        return true;
    }

    /** the contact no longer takes the user's calls */
    public synchronized void sipUnregister(String user, SipContact contact) {
        if (user != null) sipContacts.remove(digits(user), contact);
    }

    /**
     * INVITE, as a SIP proxy routes it: a call from a number to the contact registered for the owner
     * of another. Returns null when no contact is registered for it, else whether the contact took
     * the call (false: its line is taken, busy).
     */
    public Boolean sipInvite(String from, String to) {
        SipContact contact = sipContact(to);
        return contact == null ? null : contact.ring(digits(from));
    }

    /** CANCEL: the caller of sipInvite gives up before an answer */
    public void sipCancel(String from, String to) {
        SipContact contact = sipContact(to);
        if (contact != null) contact.cancel(digits(from));
    }

    private synchronized SipContact sipContact(String number) {
        User u = owner(digits(number));
        return u == null ? null : sipContacts.get(u.phone);
    }

    /** who takes a call to a number: null when no user owns it, else whether its owner is logged in on a device */
    public synchronized Boolean sipReach(String number) {
        User u = owner(digits(number));
        return u == null ? null : u.device != null;
    }

    /**
     * whether a caller's balance pays a minute of a paid call to a number: the per-minute rate of the
     * number's country (data.json; the dearer of FIXED and MOBILE, as a number's kind is not known
     * here) in the caller's currency. A number of no listed country has no rate.
     */
    public synchronized boolean sipCanPay(String from, String to) {
        User u = userByPhone(digits(from));
        Map<String, Object> rates = map(map(country(countryOfNumber(digits(to)))).get("rates"));
        BigDecimal rate = num(rates.getOrDefault("FIXED", "0")).max(num(rates.getOrDefault("MOBILE", "0")));
        return u != null && u.balance.compareTo(money(u, rate)) >= 0;
    }

    /** what the phone network carried to a number: SMS and voice calls ({kind, language, text}) */
    public synchronized List<Map<String, Object>> outbox(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : outbox) if (m.get("to").equals(digits(number))) list.add(new LinkedHashMap<>(m));
        return list;
    }

    /** a snapshot of the account of a registered number, or null */
    public synchronized Map<String, Object> account(String number) {
        User u = userByPhone(digits(number));
        return u == null ? null : Json.obj("id", u.id, "phone", u.phone, "avatar", u.avatar, "imUser", u.phone + "@" + vendor, "imToken", u.imToken, "currency", u.currency, "balance", u.balance,
                "addressBook", new ArrayList<>(u.addressBook), "invited", new ArrayList<>(u.invited), "profiles", new LinkedHashMap<>(u.profiles),
                "missedCalls", new ArrayList<>(u.missedCalls), "callRequests", new ArrayList<>(u.callRequests));
    }

    /** whether the user is signed in to the IM server */
    public synchronized boolean imOnline(String number) {
        return imSessions.containsKey(digits(number));
    }

    /** the user's device goes away (switched off, app removed): the user is no longer logged in on a device */
    public synchronized void signOff(String number) {
        User u = userByPhone(digits(number));
        if (u != null) u.device = null;
    }

    /**
     * A call from a number to a user's number or virtual number ended: when the callee is offline
     * (not logged in on a device) or did not answer, it is kept as a missed call. Returns whether it was.
     */
    public synchronized boolean callEnded(String from, String to, boolean answered) {
        String callee = digits(to);
        User u = owner(callee);
        if (u == null || (answered && u.device != null)) return false;
        u.missedCalls.add(Json.obj("callTime", String.valueOf(System.currentTimeMillis()), "call_id", token(),
                "originatingNumber", digits(from), "profileNumber", callee));
        return true;
    }

    /** the user whose number or virtual number this is, or null */
    private User owner(String number) {
        for (User u : users.values()) {
            boolean own = u.phone.equals(number);
            for (Map<String, Object> p : u.profiles.values()) own |= number.equals(p.get("phone_number"));
            if (own) return u;
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            Map<String, Object> body = text.isEmpty() ? Json.obj() : map(Json.parse(text));
            if (path.startsWith("pay/")) {
                type = "text/html";
                answer = payPage(path.substring(4));
            } else if (!vendorAuthorized(ex)) {
                answer = fail(401, "Invalid basic authentication");
            } else {
                synchronized (this) {
                    answer = route(ex, path, body);
                }
            }
        } catch (RuntimeException e) {
            answer = fail(400, String.valueOf(e));
        }
        byte[] out = (answer.body instanceof String ? (String) answer.body : Json.write(answer.body)).getBytes(UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(answer.status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private boolean vendorAuthorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return false;
        String encoded = header.substring(6).trim();
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return new String(raw, UTF_8).equals(vendorUser + ":" + vendorPassword);
    }

    private Answer route(HttpExchange ex, String path, Map<String, Object> b) {
        String v1 = "v1/rest/" + vendor + "/", login = "v1.5/rest/" + vendor + "/login/", fe = vendor + "/";
        if (path.equals(v1 + "user")) return register(b);
        if (path.startsWith(v1 + "validate/")) return validate(path.substring(v1.length() + 9), b);
        if (path.startsWith(login)) {
            String[] ids = path.substring(login.length()).split("/");
            return login(ids[0], ids.length > 1 ? ids[1] : "", b);
        }
        if (path.startsWith(v1 + "quality_rating/")) return rating(users.get(path.substring(v1.length() + 15)), b);
        if (path.startsWith(v1 + "user/")) {
            String rest = path.substring(v1.length() + 5);
            int slash = rest.indexOf('/');
            User u = users.get(slash < 0 ? rest : rest.substring(0, slash));
            if (u == null || !u.token.equals(str(map(map(b.get("user")).get("auth")).get("token")))) {
                return fail(401, "Invalid user token");
            }
            return userPath(u, slash < 0 ? "" : rest.substring(slash + 1), ex.getRequestMethod(), b);
        }
        if (path.equals("v3/purchase/getcredits")) return credits(b);
        if (path.equals("v3/purchase/getexpirationtime")) return expiry(b);
        if (!path.startsWith(fe)) return fail(404, "No such path");
        switch (path.substring(fe.length())) {
            case "v4/start": return start(b);
            case "v2/signup/getsupportedcountries": return supportedCountries();
            case "v3/signup/getavailablevvlanguages":
                return ok(Json.obj("statusCode", 0, "content", Json.obj("languageList", list(data.get("voiceLanguages")))));
            case "v2/signup/identifycountrybyipaddress": return countryByAddress(ex.getRemoteAddress().getAddress());
            case "v2/abs/syncaddressbook": return syncAddressBook(b);
            case "v4/abs/filterregisteredusers": return registeredUsers(b);
            case "v2/communication/getmissedcalls": return missedCalls(ex, b);
            case "v3/purchase/getcallpriceperminutetoallcountries": return callPrices(b);
            default: return fail(404, "No such path");
        }
    }

    private Answer userPath(User u, String sub, String method, Map<String, Object> b) {
        if (sub.equals("profile/principal") && b.containsKey("avatar")) { // the SDK's id of the SIM profile
            u.avatar = str(b.get("avatar"));
            return ok(Json.obj("result", 0));
        }
        if (sub.startsWith("profile/")) {
            Map<String, Object> p = u.profiles.get(sub.substring(8));
            if (p == null) return fail(404, "No such profile");
            if ("PUT".equals(method)) {
                u.profiles.remove(sub.substring(8));
                return ok(Json.obj("result", 0));
            }
            for (String key : new String[] {"name", "available", "voice_mail", "vm_path", "avatar", "thumbnail"}) {
                if (b.containsKey(key)) p.put(key, b.get(key));
            }
            return ok(Json.obj("profiles", Json.obj(sub.substring(8), p)));
        }
        switch (sub) {
            case "": return ok(Json.obj("profiles", u.profiles));
            case "profile": return createProfile(u, b);
            case "balance": return ok(balance(u));
            case "vn/countries": return ok(Json.obj("countries", vnCountries(u)));
            case "vn/renew/durations": {
                Map<String, Object> p = profileByNumber(u, str(b.get("vn")));
                if (p == null) return fail(404, "No such virtual number");
                return ok(Json.obj("durations", durations(u, vnCountry(str(p.get("country"))))));
            }
            case "vn/renew": return renew(u, b);
            case "bundle/types": {
                Set<Integer> types = new TreeSet<>();
                for (Object o : list(data.get("bundles"))) types.add(num(map(o).get("type")).intValue());
                return ok(Json.obj("result", 0, "types", new ArrayList<>(types)));
            }
            case "bundle/areas": {
                Set<String> areas = new LinkedHashSet<>();
                for (Map<String, Object> x : bundlesOf(num(b.get("type")).intValue(), null)) areas.add(str(x.get("area")));
                List<Object> result = new ArrayList<>();
                for (String area : areas) result.add(Json.obj("area", area));
                return ok(result.isEmpty() ? Json.obj("result", NO_TYPE) : Json.obj("result", 0, "areas", result));
            }
            case "bundle": return bundles(u, num(b.get("type")).intValue(), str(b.get("area")));
            case "bundle/buy": return buyBundle(u, str(b.get("id")));
            case "transfer": return transfer(u, b);
            case "call/callthroughnumber": return ok(Json.obj("result", 0, "number", str(country(u.country).get("access"))));
            case "call/callthrough":
            case "call/callback": return callRequest(u, sub.substring(5), b);
            case "google/products": return ok(Json.obj("result", 0, "products", priced(u, "googleProducts")));
            case "google/verify": return verifyGoogle(u, b);
            case "payment/methods": return ok(Json.obj("methods", list(data.get("paymentMethods"))));
            case "products": return ok(Json.obj("result", 0, "products", priced(u, "products")));
            case "products/buy": return buyProduct(u, str(b.get("id")));
            case "phone": {
                String phone = digits(str(b.get("phone_number"))), country = str(b.get("country_code"));
                User holder = userByPhone(phone);
                if (phone.isEmpty() || country(country) == null) return fail(400, "phone_number and a supported country_code are required");
                if (holder != null && holder != u) return fail(409, "The number belongs to another user");
                Validation v = newValidation(u.id, phone, country, "sms", null);
                return new Answer(201, Json.obj("validation_token", v.token, "validation_type", "sms",
                        "href", "/v1/rest/" + vendor + "/validate/" + v.token));
            }
            case "invite": {
                int before = u.invited.size();
                for (Object n : list(b.get("recipients"))) u.invited.add(digits(str(n)));
                return ok(Json.obj("result", 0, "invited", u.invited.size() - before));
            }
            default: return fail(404, "No such path");
        }
    }

    // ---- sign-up and login

    private Answer register(Map<String, Object> b) {
        Map<String, Object> user = map(b.get("user"));
        String id = str(user.get("name")), phone = digits(str(user.get("phone_number"))), type = str(b.get("validation_type"));
        if (id.isEmpty() || phone.isEmpty()) return fail(400, "user.name and user.phone_number are required");
        User byId = users.get(id), byPhone = userByPhone(phone);
        if ((byId != null && !byId.phone.equals(phone)) || (byPhone != null && !byPhone.id.equals(id))) {
            return fail(409, "User already exists");
        }
        String country = str(b.get("country_code")).isEmpty() ? countryOfNumber(phone) : str(b.get("country_code"));
        if (country(country) == null) return fail(400, "Country not supported");
        String language = null;
        if ("voice".equals(type)) {
            language = str(b.get("language")).isEmpty() ? str(map(list(data.get("voiceLanguages")).get(0)).get("code")) : str(b.get("language"));
            if (find(data.get("voiceLanguages"), "code", language) == null) return fail(400, "No voice in " + language);
        } else if (!"sms".equals(type)) {
            return fail(400, "validation_type must be sms or voice");
        }
        Validation v = newValidation(id, phone, country, type, language);
        return new Answer(201, Json.obj("validation_token", v.token, "validation_type", type,
                "href", "/v1/rest/" + vendor + "/validate/" + v.token));
    }

    /** a fresh code, never the number's previous one, sent by SMS or read out by a voice call */
    private Validation newValidation(String id, String phone, String country, String type, String language) {
        Validation previous = validations.get(latestValidation.get(phone)), v = new Validation();
        do {
            v.code = String.format("%04d", random.nextInt(10000));
        } while (previous != null && previous.code.equals(v.code));
        v.token = token();
        v.id = id;
        v.phone = phone;
        v.country = country;
        v.type = type;
        v.language = language;
        v.created = System.currentTimeMillis();
        validations.put(v.token, v);
        latestValidation.put(phone, v.token);
        String text = "sms".equals(type) ? String.format(str(data.get("smsText")), v.code)
                : "(" + language + ") Your " + vendor + " verification code is " + v.code;
        outbox.add(Json.obj("to", phone, "kind", type, "language", language, "text", text));
        return v;
    }

    private Answer validate(String token, Map<String, Object> b) {
        Validation v = validations.get(token);
        long age = v == null ? 0 : System.currentTimeMillis() - v.created;
        if (v == null || !token.equals(latestValidation.get(v.phone)) || age > num(data.get("codeMinutes")).longValue() * 60000
                || v.tries >= num(data.get("codeTries")).intValue()) {
            return fail(401, "The validation is stale: ask for a new code");
        }
        if (!v.code.equals(str(b.get("validation_code")))) {
            v.tries++;
            return fail(401, "Wrong validation code");
        }
        validations.remove(token);
        latestValidation.remove(v.phone);
        User u = users.get(v.id);
        if (u == null) {
            u = new User();
            u.id = v.id;
            u.phone = v.phone;
            u.country = v.country;
            String currency = str(country(v.country).get("currency"));
            u.currency = currencies().containsKey(currency) ? currency : "USD";
            u.balance = money(u, num(data.get("signupCredit")));
            u.creditExpiry = LocalDate.now().plusDays(num(data.get("creditDays")).longValue());
            users.put(u.id, u);
            award(u, "SIGN_UP", u.balance);
            // the number joins: users whose uploaded address book holds it hear so over IM, and
            // users who invited it are credited the invitation reward
            for (User other : users.values()) {
                if (other != u && other.addressBook.contains(u.phone)) {
                    imSend(other.phone, Json.obj("ev", "contactJoined", "who", u.phone, "archive", nextArchive(),
                            "ts", System.currentTimeMillis()));
                }
                if (other != u && other.invited.contains(u.phone)) {
                    BigDecimal reward = money(other, num(data.get("invitationCredit")));
                    other.balance = other.balance.add(reward);
                    award(other, "INVITATION", reward, u.phone);
                }
            }
        } else if (!u.phone.equals(v.phone)) {
            u.phone = v.phone;
            u.country = v.country;
        }
        u.token = token();
        return ok(Json.obj("user", u.id, "auth", Json.obj("token", u.token)));
    }

    private Answer start(Map<String, Object> b) {
        String phone = digits(str(b.get("phoneNumber"))), country = str(b.get("countryISO")), token = str(b.get("userToken"));
        User u = userByPhone(phone);
        if (token.startsWith("{")) token = str(map(Json.parse(token)).get("token"));
        if (u != null && u.token != null && u.token.equals(token)) {
            return ok(Json.obj("statusCode", 1111, "content", Json.obj("customerId", u.id)));
        }
        if (phone.isEmpty() || country(country) == null) return ok(Json.obj("statusCode", 7010, "errorMessage", "Country not supported"));
        Validation v = newValidation(u == null ? phone : u.id, phone, country, "sms", null);
        return ok(Json.obj("statusCode", u == null ? 0 : 2222, "content", Json.obj("validationId", v.token)));
    }

    private Answer login(String id, String device, Map<String, Object> b) {
        User u = users.get(id);
        if (u == null) return fail(404, "No such user");
        Map<String, Object> user = map(b.get("user"));
        if (!u.token.equals(str(map(user.get("auth")).get("token")))) return fail(401, "Invalid user token");
        u.device = device;
        u.pushToken = str(map(map(b.get("device")).get("push")).get("token"));
        u.sipToken = token();
        u.imToken = token();
        String host = host(), stun = host + ":" + num(data.get("stunPort"));
        Map<String, Object> voip = Json.obj("auth_token", u.sipToken, "user", u.phone, "domain", vendor,
                "sip", Json.obj("local_port", 0, "server", host, "port", data.get("sipPort"),
                        "register_interval", data.get("registerInterval"), "protocol", "udp"),
                "stun", Json.obj("server", stun), "turn", Json.obj("server", stun, "username", u.phone, "password", u.sipToken),
                "ice", Json.obj("enabled", true), "rtp", Json.obj("local_port", 0));
        Map<String, Object> im = Json.obj("auth_token", u.imToken, "user", u.phone + "@" + vendor, "domain", vendor,
                "xmpp", Json.obj("server", host, "port", this.im.getLocalPort(), "protocol", "tcp"));
        return ok(Json.obj("voip", voip, "im", im));
    }

    private Answer supportedCountries() {
        List<Object> result = new ArrayList<>();
        for (Object o : list(data.get("countries"))) {
            Map<String, Object> c = map(o);
            result.add(Json.obj("countryName", c.get("name"), "countryCode", c.get("code"), "countryISOCode", c.get("iso")));
        }
        return ok(Json.obj("statusCode", 0, "content", Json.obj("country", result)));
    }

    private Answer countryByAddress(InetAddress address) {
        String iso = "", code = "";
        for (Object o : list(data.get("ipCountries"))) {
            if (address.getHostAddress().startsWith(str(map(o).get("prefix")))) {
                iso = str(map(o).get("iso"));
                code = str(country(iso).get("code"));
                break;
            }
        }
        return ok(Json.obj("statusCode", 0, "content", Json.obj("countryContainer", Json.obj("countryISOCode", iso, "countryCode", code))));
    }

    // ---- address book, missed calls, ratings

    private User bookUser(Map<String, Object> b) {
        User u = users.get(str(b.get("username")));
        return u != null && u.token.equals(str(b.get("userToken"))) ? u : null;
    }

    private Answer syncAddressBook(Map<String, Object> b) {
        User u = bookUser(b);
        if (u == null) return fail(401, "Invalid user token");
        for (Object o : list(b.get("addressBook"))) {
            if (!digits(str(map(o).get("number"))).isEmpty()) u.addressBook.add(digits(str(map(o).get("number"))));
        }
        return ok(Json.obj("statusCode", 0, "content", Json.obj("noOfContacts", u.addressBook.size())));
    }

    private Answer registeredUsers(Map<String, Object> b) {
        if (bookUser(b) == null) return fail(401, "Invalid user token");
        List<Object> found = new ArrayList<>();
        for (Object o : list(b.get("addressBook"))) {
            String number = digits(str(map(o).get("number")));
            if (!number.isEmpty() && userByPhone(number) != null) {
                found.add(Json.obj("referId", map(o).get("referId"), "number", number, "capSame", 1, "capOther", 0, "avatar", userByPhone(number).avatar));
            }
        }
        return ok(Json.obj("statusCode", 0, "content", Json.obj("addressBook", found)));
    }

    /** the user of a userContainer (customerId and the token field of the user's auth) */
    private User containerUser(Map<String, Object> b) {
        Map<String, Object> c = map(b.get("userContainer"));
        User u = users.get(str(c.get("customerId")));
        return u != null && u.token.equals(str(c.get("userToken"))) ? u : null;
    }

    private Answer missedCalls(HttpExchange ex, Map<String, Object> b) {
        User u = containerUser(b);
        if (u == null) return fail(401, "Invalid user token");
        if (!str(b.get("deviceToken")).isEmpty()) u.pushToken = str(b.get("deviceToken"));
        String since = ex.getRequestHeaders().getFirst("Last-Modified");
        long after = since == null ? 0 : OffsetDateTime.parse(since).toInstant().toEpochMilli();
        List<Object> calls = new ArrayList<>();
        for (Map<String, Object> call : u.missedCalls) if (Long.parseLong(str(call.get("callTime"))) >= after) calls.add(call);
        int last = b.containsKey("noOfLastCalls") ? num(b.get("noOfLastCalls")).intValue() : calls.size();
        return ok(Json.obj("statusCode", 0, "content", calls.subList(Math.max(0, calls.size() - last), calls.size())));
    }

    private Answer rating(User u, Map<String, Object> b) {
        if (u == null || !u.token.equals(str(map(map(b.get("user")).get("auth")).get("token")))) return fail(401, "Invalid user token");
        int rating = num(b.get("rating")).intValue();
        if (rating < 1 || rating > 5 || str(b.get("call_id")).isEmpty()) return fail(400, "A call_id and a rating of 1 to 5 are required");
        u.ratings.put(str(b.get("call_id")), rating);
        return ok(Json.obj("result", 0));
    }

    // ---- credit, prices, currencies

    private Map<String, Object> currencies() {
        return map(data.get("currencies"));
    }

    private BigDecimal rate(String currency) {
        Map<String, Object> c = map(currencies().get(currency));
        if (c.isEmpty()) throw new IllegalArgumentException("Unknown currency " + currency);
        return num(c.get("rate"));
    }

    /** an amount in one currency, in another */
    private BigDecimal convert(BigDecimal amount, String from, String to) {
        return amount.multiply(rate(to)).divide(rate(from), 2, RoundingMode.HALF_UP);
    }

    /** a price of the data file (base currency USD) in the user's currency */
    private BigDecimal money(User u, BigDecimal base) {
        return convert(base, "USD", u.currency);
    }

    private Answer credits(Map<String, Object> b) {
        User u = containerUser(b);
        if (u == null) return fail(401, "Invalid user token");
        List<Object> content = new ArrayList<>();
        for (String c : currencies().keySet()) content.add(Json.obj("credits", convert(u.balance, u.currency, c), "currencyCode", c));
        return ok(Json.obj("statusCode", 0, "content", content));
    }

    private Answer expiry(Map<String, Object> b) {
        User u = containerUser(b);
        if (u == null) return fail(401, "Invalid user token");
        return ok(Json.obj("statusCode", "0000", "content", Json.obj("expirationTime", u.creditExpiry + " 00:00:00")));
    }

    private Answer callPrices(Map<String, Object> b) {
        if (containerUser(b) == null) return fail(401, "Invalid user token");
        // the rate screens ask in lower case ("aud")
        String currency = str(b.get("currencyCode")).toUpperCase(Locale.ROOT);
        Map<String, Object> c = map(currencies().get(currency));
        if (c.isEmpty()) return ok(Json.obj("statusCode", 400, "errorMessage", "Unknown currency " + currency));
        List<Object> countries = new ArrayList<>();
        for (Object o : list(data.get("countries"))) {
            List<Object> prices = new ArrayList<>();
            for (Map.Entry<String, Object> e : map(map(o).get("rates")).entrySet()) {
                prices.add(Json.obj("destinationType", e.getKey(),
                        "price", num(e.getValue()).multiply(num(c.get("rate"))).setScale(4, RoundingMode.HALF_UP)));
            }
            countries.add(Json.obj("countryISOCode", map(o).get("iso"), "prices", prices));
        }
        return ok(Json.obj("statusCode", 0, "currencyCode", currency, "denomination", c.get("denomination"),
                "multiplicant", c.get("multiplicant"), "countries", countries));
    }

    /** a bundle's expiry, as the app reads it (BuyBundleBalanceAdapter) */
    private static final DateTimeFormatter BUNDLE_EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private Map<String, Object> balance(User u) {
        List<Object> bundles = new ArrayList<>();
        for (Map<String, Object> x : u.bundles) if (!LocalDate.parse(str(x.get("expiry")), BUNDLE_EXPIRY).isBefore(LocalDate.now())) bundles.add(x);
        return Json.obj("tariff", data.get("tariff"), "currency", u.currency, "balance", u.balance,
                "formatted", str(map(currencies().get(u.currency)).get("symbol")) + u.balance, "isUsim", false,
                "expiry", u.creditExpiry.toString(), "bundles", bundles);
    }

    /** takes a price from the balance, or answers why not */
    private Answer charge(User u, BigDecimal price) {
        if (price.compareTo(u.balance) > 0) return ok(Json.obj("result", INSUFFICIENT, "balance", u.balance));
        u.balance = u.balance.subtract(price);
        return null;
    }

    private Answer transfer(User u, Map<String, Object> b) {
        User to = userByPhone(digits(str(b.get("recipient"))));
        String currency = str(b.get("currency"));
        BigDecimal amount = new BigDecimal(str(b.get("amount")));
        if (amount.signum() <= 0) return fail(400, "The amount must be positive");
        if (to == null || to == u) return ok(Json.obj("result", NO_RECIPIENT));
        BigDecimal recipientGets = convert(amount, currency, to.currency);
        Answer refused = charge(u, convert(amount, currency, u.currency));
        if (refused != null) return refused;
        to.balance = to.balance.add(recipientGets);
        u.transfers.add(Json.obj("to", to.phone, "amount", amount, "currency", currency));
        return ok(Json.obj("result", 0, "balance", u.balance));
    }

    private Answer callRequest(User u, String kind, Map<String, Object> b) {
        String dest = digits(str(b.get("dest")));
        if (dest.isEmpty()) return fail(400, "A destination is required");
        if (u.balance.signum() <= 0) return ok(Json.obj("result", INSUFFICIENT));
        u.callRequests.add(Json.obj("kind", kind, "orig", digits(str(b.get("orig"))), "dest", dest, "cli", digits(str(b.get("cli")))));
        return ok(Json.obj("result", 0));
    }

    // ---- bundles

    private List<Map<String, Object>> bundlesOf(int type, String area) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : list(data.get("bundles"))) {
            Map<String, Object> x = map(o);
            if (num(x.get("type")).intValue() == type && (area == null || area.equals(x.get("area")))) found.add(x);
        }
        return found;
    }

    private Answer bundles(User u, int type, String area) {
        List<Map<String, Object>> offer = bundlesOf(type, area);
        if (offer.isEmpty()) return ok(Json.obj("result", bundlesOf(type, null).isEmpty() ? NO_TYPE : NO_BUNDLES));
        List<Object> bundles = new ArrayList<>(), owned = new ArrayList<>();
        for (Map<String, Object> x : offer) {
            bundles.add(Json.obj("id", x.get("id"), "price", money(u, num(x.get("price"))), "unit", x.get("unit"), "minutes", x.get("minutes"),
                    "sms", x.get("sms"), "data", x.get("data"), "type", x.get("type"), "validity", x.get("validity")));
        }
        for (Object x : list(balance(u).get("bundles"))) {
            if (num(map(x).get("type")).intValue() == type && area.equals(str(map(list(map(x).get("areas")).get(0)).get("area")))) owned.add(x);
        }
        return ok(Json.obj("result", 0, "bundles", bundles, "balance", owned));
    }

    private Answer buyBundle(User u, String id) {
        Map<String, Object> x = find(data.get("bundles"), "id", id);
        if (x == null) return ok(Json.obj("result", UNKNOWN_ID));
        Answer refused = charge(u, money(u, num(x.get("price"))));
        if (refused != null) return refused;
        u.bundles.add(Json.obj("id", id, "name", x.get("name"), "expiry", LocalDate.now().plusDays(num(x.get("validity")).longValue()).atStartOfDay().format(BUNDLE_EXPIRY),
                "minutes", x.get("minutes"), "sms", x.get("sms"), "data", x.get("data"), "originalMinutes", x.get("minutes"),
                "originalSMS", x.get("sms"), "originalData", x.get("data"), "type", x.get("type"),
                "areas", List.of(Json.obj("area", x.get("area")))));
        return ok(Json.obj("result", 0, "balance", u.balance));
    }

    // ---- profiles and virtual numbers

    private Map<String, Object> vnCountry(String code) {
        return find(data.get("vnCountries"), "code", code);
    }

    private List<Object> durations(User u, Map<String, Object> vnCountry) {
        List<Object> result = new ArrayList<>();
        for (Object o : list(vnCountry.get("durations"))) {
            Map<String, Object> d = new LinkedHashMap<>(map(o));
            d.put("price", money(u, num(d.get("price"))));
            result.add(d);
        }
        return result;
    }

    private List<Object> vnCountries(User u) {
        List<Object> result = new ArrayList<>();
        for (Object o : list(data.get("vnCountries"))) {
            Map<String, Object> c = new LinkedHashMap<>(map(o));
            c.remove("prefix");
            c.put("durations", durations(u, map(o)));
            result.add(c);
        }
        return result;
    }

    private Map<String, Object> profileByNumber(User u, String number) {
        for (Map<String, Object> p : u.profiles.values()) if (p.get("phone_number").equals(digits(number))) return p;
        return null;
    }

    private static LocalDate plus(LocalDate from, Map<String, Object> duration) {
        long n = num(duration.get("duration")).longValue();
        return "D".equals(str(duration.get("unit"))) ? from.plusDays(n) : from.plusMonths(n); // the app's units: M months, D days
    }

    private Answer createProfile(User u, Map<String, Object> b) {
        Map<String, Object> country = vnCountry(str(b.get("country")));
        Map<String, Object> duration = country == null || !b.containsKey("durationID") ? null
                : find(country.get("durations"), "id", b.get("durationID"));
        if (country == null || (duration == null && !Boolean.TRUE.equals(country.get("freeVN")))) {
            return new Answer(422, Json.obj("result", UNKNOWN_ID));
        }
        Answer refused = duration == null ? null : charge(u, money(u, num(duration.get("price"))));
        if (refused != null) return new Answer(422, refused.body);
        Set<Object> taken = new LinkedHashSet<>();
        for (User other : users.values()) for (Map<String, Object> p : other.profiles.values()) taken.add(p.get("phone_number"));
        String number;
        do {
            number = country.get("prefix") + String.format("%04d", random.nextInt(10000));
        } while (taken.contains(number));
        String id = "p" + token().substring(0, 10);
        // available: the position in the SDK's Profile.AvailabilityStatus (On 0, Off 1, DoNotDisturb 2)
        Map<String, Object> p = Json.obj("phone_number", number, "country", country.get("code"), "available", 0,
                "city", str(b.get("city")), "state", str(b.get("state")), "expiry", duration == null ? "" : plus(LocalDate.now(), duration).atStartOfDay().format(ISO_LOCAL_DATE_TIME),
                "name", str(b.get("name")).isEmpty() ? number : str(b.get("name")), "avatar", "", "vm_path", "", "voice_mail", 0,
                "principal", false);
        if (duration != null) p.put("durationID", duration.get("id"));
        u.profiles.put(id, p);
        return new Answer(201, Json.obj("profiles", Json.obj(id, p)));
    }

    private Answer renew(User u, Map<String, Object> b) {
        Map<String, Object> p = profileByNumber(u, str(b.get("vn")));
        Map<String, Object> duration = p == null ? null : find(vnCountry(str(p.get("country"))).get("durations"), "id", b.get("durationID"));
        if (duration == null) return ok(Json.obj("result", UNKNOWN_ID));
        Answer refused = charge(u, money(u, num(duration.get("price"))));
        if (refused != null) return refused;
        LocalDate from = str(p.get("expiry")).isEmpty() ? LocalDate.now() : LocalDate.parse(str(p.get("expiry")), ISO_LOCAL_DATE_TIME);
        p.put("expiry", plus(from.isBefore(LocalDate.now()) ? LocalDate.now() : from, duration).atStartOfDay().format(ISO_LOCAL_DATE_TIME));
        p.put("durationID", duration.get("id"));
        return ok(Json.obj("result", 0, "expiry", p.get("expiry")));
    }

    // ---- products

    private List<Object> priced(User u, String key) {
        List<Object> result = new ArrayList<>();
        for (Object o : list(data.get(key))) {
            Map<String, Object> x = new LinkedHashMap<>(map(o));
            x.put("currency", u.currency);
            x.put("value", money(u, num(x.get("value"))));
            result.add(x);
        }
        return result;
    }

    private Answer buyProduct(User u, String id) {
        Map<String, Object> product = find(priced(u, "products"), "id", id);
        if (product == null) return ok(Json.obj("result", UNKNOWN_ID));
        String order = token();
        orders.put(order, Json.obj("user", u.id, "product", product, "paid", false));
        return ok(Json.obj("result", 0, "url", url() + "/pay/" + order + "?currency=" + u.currency));
    }

    /**
     * A Play purchase, as a server checks one without asking Play: its purchase data (PurchaseData)
     * must carry Play's signature (Signature: SHA1withRSA under the app's licence key, the base64
     * X.509 key in the system property backend.playKey), name the product asked about, be in the
     * purchased state (0) and not have been credited before; then the product's value is credited.
     * A bare token would have to be looked up at Play, which can't be reached here: refused.
     */
    private Answer verifyGoogle(User u, Map<String, Object> b) {
        Map<String, Object> product = find(data.get("googleProducts"), "id", b.get("ProductID"));
        if (product == null) return ok(Json.obj("result", UNKNOWN_ID));
        String receipt = str(b.get("PurchaseData"));
        Map<String, Object> purchase = signedByPlay(receipt, str(b.get("Signature"))) ? map(Json.parse(receipt)) : Json.obj();
        if (!product.get("id").equals(purchase.get("productId")) || num(purchase.getOrDefault("purchaseState", 0)).signum() != 0
                || !creditedPurchases.add(str(purchase.get("purchaseToken")))) {
            return ok(Json.obj("result", NOT_VERIFIED, "message", "The purchase is not verified"));
        }
        u.balance = u.balance.add(money(u, num(product.get("value"))));
        return ok(Json.obj("result", 0, "balance", u.balance));
    }

    private static boolean signedByPlay(String receipt, String signature) {
        String key = System.getProperty("backend.playKey", "");
        if (receipt.isEmpty() || signature.isEmpty() || key.isEmpty()) return false;
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
            check.update(receipt.getBytes(UTF_8));
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private synchronized Answer payPage(String id) {
        Map<String, Object> order = orders.get(id);
        if (order == null) return new Answer(404, "<html><body><h1>No such order</h1></body></html>");
        Map<String, Object> product = map(order.get("product"));
        return new Answer(200, "<html><body><h1>Top-up " + id + "</h1><p>" + product.get("description") + ": "
                + product.get("value") + " " + product.get("currency") + "</p><p>Status: "
                + (Boolean.TRUE.equals(order.get("paid")) ? "paid" : "unpaid") + "</p></body></html>");
    }

    // ---- helpers

    // ---- IM server (what the engine's XMPP connection reaches): one JSON object a line each way

    /** a group chat: its members with their affiliation (0 owner, 1 admin, 2 member), name and configuration */
    private static final class Group {
        final Map<String, Integer> members = new LinkedHashMap<>();
        String name = "", description = "", avatar = "";
    }

    private final class ImSession {
        final Socket socket;
        final OutputStream out;
        User user;

        ImSession(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void push(Map<String, Object> event) {
            try {
                out.write((Json.write(event) + "\n").getBytes(UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void acceptIm() {
        while (!im.isClosed()) {
            try {
                Socket socket = im.accept();
                Thread t = new Thread(() -> serveIm(socket), "backend IM session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveIm(Socket socket) {
        ImSession session = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
            session = new ImSession(socket);
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> r = map(Json.parse(line));
                synchronized (this) {
                    if (session.user == null) {
                        if (!signIn(session, r)) return;
                    } else {
                        session.user.lastActive = System.currentTimeMillis();
                        imRequest(session.user, r);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the connection ended
        } finally {
            synchronized (this) {
                if (session != null && session.user != null && imSessions.get(session.user.phone) == session) {
                    imSessions.remove(session.user.phone);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private boolean signIn(ImSession session, Map<String, Object> r) {
        String jid = str(r.get("jid"));
        User u = userByPhone(digits(jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid));
        if (!"auth".equals(r.get("op")) || u == null || u.imToken == null || !u.imToken.equals(str(r.get("token")))
                || !jid.endsWith("@" + vendor)) {
            session.push(Json.obj("ev", "auth-failed"));
            return false;
        }
        ImSession old = imSessions.put(u.phone, session);
        if (old != null) old.close();
        session.user = u;
        u.lastActive = System.currentTimeMillis();
        session.push(Json.obj("ev", "connected"));
        for (Map<String, Object> event : u.imQueue) session.push(event);
        u.imQueue.clear();
        return true;
    }

    /** hands an event to a user's connection, or keeps it until the user connects */
    private void imSend(String phone, Map<String, Object> event) {
        User u = userByPhone(phone);
        if (u == null) return;
        ImSession s = imSessions.get(phone);
        if (s != null && !s.socket.isClosed()) s.push(event);
        else u.imQueue.add(event);
    }

    /**
     * tells a user over IM of credit given, of a kind of the SDK's IAAccountManager.ZKRewardType
     * (SIGN_UP, INVITATION), with the text the app shows (data.json's awards: amount, currency, number)
     */
    private void award(User u, String type, BigDecimal amount, String... number) {
        String text = String.format(str(map(data.get("awards")).get(type)), amount.toPlainString(), u.currency,
                number.length > 0 ? number[0] : "");
        imSend(u.phone, Json.obj("ev", "award", "type", type, "text", text, "archive", nextArchive(), "ts", System.currentTimeMillis()));
    }

    /** archive ids: base 36, fixed width, rising */
    private String nextArchive() {
        lastArchive = Math.max(lastArchive + 1, System.currentTimeMillis() * 1000);
        String id = Long.toString(lastArchive, 36);
        return "0".repeat(Math.max(0, 12 - id.length())) + id;
    }

    private void imRequest(User u, Map<String, Object> r) {
        String chat = str(r.get("chat")), archive = nextArchive();
        long now = System.currentTimeMillis();
        Group g = groups.get(chat);
        switch (str(r.get("op"))) {
            case "ping":
                break;
            case "msg": {
                boolean group = Boolean.TRUE.equals(r.get("group"));
                if (group && (g == null || !g.members.containsKey(u.phone))) break;
                String id = str(r.get("id"));
                Map<String, Object> msg = Json.obj("ev", "msg", "chat", group ? chat : u.phone, "group", group, "id", id,
                        "archive", archive, "ts", now, "sender", u.phone, "to", group ? chat : digits(chat),
                        "message", r.get("message"));
                if (r.containsKey("edit")) msg.put("edit", r.get("edit"));
                u.imArchive.add(Json.obj("ev", "msg", "chat", chat, "group", group, "id", id, "archive", archive, "ts", now,
                        "sender", u.phone, "self", true, "message", r.get("message")));
                if (r.containsKey("edit")) {
                    imSend(u.phone, Json.obj("ev", "edited", "from", vendor, "id", id, "archive", archive, "ts", now));
                } else {
                    imSend(u.phone, Json.obj("ev", "state", "from", vendor, "id", id, "archive", archive, "ts", now, "state", 1));
                }
                for (String to : group ? g.members.keySet() : List.of(digits(chat))) {
                    User recipient = userByPhone(to);
                    if (to.equals(u.phone) || recipient == null || recipient.blocked.contains(u.phone)) continue;
                    recipient.imArchive.add(msg);
                    imSend(to, msg);
                }
                break;
            }
            case "receipt": {
                boolean group = Boolean.TRUE.equals(r.get("group"));
                String to = group ? str(r.get("sender")) : digits(chat);
                if (!to.isEmpty() && !u.blocked.contains(to)) {
                    imSend(to, Json.obj("ev", "state", "from", u.phone, "id", r.get("id"), "archive", r.get("archive"),
                            "ts", now, "state", r.get("state")));
                }
                break;
            }
            case "typing": {
                boolean group = Boolean.TRUE.equals(r.get("group"));
                if (group && (g == null || !g.members.containsKey(u.phone))) break;
                for (String to : group ? g.members.keySet() : List.of(digits(chat))) {
                    User other = userByPhone(to);
                    if (to.equals(u.phone) || other == null || other.blocked.contains(u.phone)) continue;
                    ImSession s = imSessions.get(to);
                    if (s != null) s.push(Json.obj("ev", "typing", "chat", group ? chat : u.phone, "from", u.phone,
                            "active", r.get("active")));
                }
                break;
            }
            case "msg.delete":
                for (User x : users.values()) {
                    // a sender's delete reaches every copy; a recipient's removes only its own
                    for (Map<String, Object> m : x.imArchive) {
                        if (archive(m).equals(str(r.get("archive"))) && (u.phone.equals(m.get("sender")) || x == u)) {
                            imSend(x.phone, Json.obj("ev", "deleted", "archive", r.get("archive")));
                        }
                    }
                    x.imArchive.removeIf(m -> archive(m).equals(str(r.get("archive")))
                            && (u.phone.equals(m.get("sender")) || x == u));
                }
                break;
            case "chat.delete":
                u.imArchive.removeIf(m -> chat.equals(m.get("chat")));
                imSend(u.phone, Json.obj("ev", "chatDeleted", "chat", chat, "archive", archive));
                break;
            case "group.create": {
                if (g != null) break;
                g = new Group();
                groups.put(chat, g);
                g.members.put(u.phone, 0);
                imSend(u.phone, Json.obj("ev", "chat", "chat", chat, "participants", "", "group", true, "state", 0));
                imSend(u.phone, Json.obj("ev", "joined", "chat", chat, "who", u.phone, "role", 0, "archive", archive, "ts", now));
                addMembers(u, chat, g, list(r.get("members")), archive, now);
                break;
            }
            case "group.add":
                if (g != null && g.members.getOrDefault(u.phone, 2) < 2) addMembers(u, chat, g, list(r.get("members")), archive, now);
                break;
            case "group.accept":
                if (g != null && g.members.containsKey(u.phone)) {
                    imSend(u.phone, Json.obj("ev", "chat", "chat", chat, "participants", "", "group", true, "state", 0));
                }
                break;
            case "group.participants":
                if (g != null && g.members.containsKey(u.phone)) {
                    for (Map.Entry<String, Integer> m : g.members.entrySet()) {
                        imSend(u.phone, Json.obj("ev", "joined", "chat", chat, "who", m.getKey(), "role", m.getValue(),
                                "archive", "", "ts", now));
                    }
                    imSend(u.phone, Json.obj("ev", "participants", "chat", chat));
                }
                break;
            case "group.config":
                if (g == null || !g.members.containsKey(u.phone)) {
                    imSend(u.phone, Json.obj("ev", "config", "chat", chat, "ts", now, "error", "403"));
                } else if (r.containsKey("description") || r.containsKey("avatar")) {
                    if (r.containsKey("description")) g.description = str(r.get("description"));
                    if (r.containsKey("avatar")) g.avatar = str(r.get("avatar"));
                    for (String m : g.members.keySet()) {
                        imSend(m, Json.obj("ev", "configUpdated", "chat", chat, "archive", archive, "ts", now));
                    }
                } else {
                    imSend(u.phone, Json.obj("ev", "config", "chat", chat, "ts", now, "description", g.description,
                            "avatar", g.avatar, "error", ""));
                }
                break;
            case "group.name":
                if (g == null) {
                    imSend(u.phone, Json.obj("ev", "name", "chat", chat, "name", r.get("name"), "archive", archive, "ts", now));
                } else if (g.members.containsKey(u.phone)) {
                    g.name = str(r.get("name"));
                    for (String m : g.members.keySet()) {
                        imSend(m, Json.obj("ev", "name", "chat", chat, "name", g.name, "archive", archive, "ts", now));
                    }
                }
                break;
            case "group.role": {
                String who = str(r.get("who"));
                if (g != null && g.members.getOrDefault(u.phone, 2) == 0 && g.members.containsKey(who)) {
                    g.members.put(who, num(r.get("role")).intValue());
                    for (String m : g.members.keySet()) {
                        imSend(m, Json.obj("ev", "joined", "chat", chat, "who", who, "role", g.members.get(who), "archive", "",
                                "ts", now));
                    }
                }
                break;
            }
            case "group.remove":
            case "group.leave": {
                String who = r.get("op").equals("group.leave") ? u.phone : str(r.get("who"));
                if (g == null || !g.members.containsKey(who)) break;
                if (!who.equals(u.phone) && g.members.getOrDefault(u.phone, 2) >= g.members.get(who)) break;
                for (String m : g.members.keySet()) {
                    imSend(m, Json.obj("ev", "left", "chat", chat, "who", who, "role", g.members.get(who), "archive", archive,
                            "ts", now));
                }
                g.members.remove(who);
                break;
            }
            case "archive.updated":
                // messages that came while the user was away were queued for the connection; the
                // archive is read per chat (archive.fetch)
                imSend(u.phone, Json.obj("ev", "resend"));
                break;
            case "archive.fetch": {
                String after = str(r.get("after")), before = str(r.get("before")), one = str(r.get("archive"));
                int max = r.get("max") == null ? 0 : num(r.get("max")).intValue();
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> m : u.imArchive) {
                    String a = archive(m);
                    if (one.isEmpty() ? chat.equals(m.get("chat")) && a.compareTo(after) > 0
                            && (before.isEmpty() || a.compareTo(before) < 0) : a.equals(one)) found.add(m);
                }
                if (max > 0 && found.size() > max) found = found.subList(found.size() - max, found.size());
                for (Map<String, Object> m : found) {
                    Map<String, Object> copy = new LinkedHashMap<>(m);
                    copy.put("archived", true);
                    imSend(u.phone, copy);
                }
                if (one.isEmpty()) {
                    imSend(u.phone, Json.obj("ev", "fetched", "chat", chat, "group", r.get("group"),
                            "first", found.isEmpty() ? "" : archive(found.get(0)),
                            "last", found.isEmpty() ? "" : archive(found.get(found.size() - 1))));
                }
                break;
            }
            case "block": {
                String who = str(r.get("who"));
                if (Boolean.TRUE.equals(r.get("blocked"))) u.blocked.add(who);
                else u.blocked.remove(who);
                imSend(u.phone, Json.obj("ev", "blocked", "who", who, "blocked", r.get("blocked"), "archive", archive));
                break;
            }
            case "block.clear":
                u.blocked.clear();
                imSend(u.phone, Json.obj("ev", "unblockedAll", "archive", archive));
                break;
            case "block.list":
                for (String who : u.blocked) imSend(u.phone, Json.obj("ev", "blocked", "who", who, "blocked", true, "archive", ""));
                break;
            case "lastActive": {
                User other = userByPhone(str(r.get("who")));
                if (other != null && !other.blocked.contains(u.phone)) {
                    imSend(u.phone, Json.obj("ev", "lastActive", "who", other.phone, "last",
                            imSessions.containsKey(other.phone) ? "0" : String.valueOf((now - other.lastActive) / 1000)));
                }
                break;
            }
            case "signal": {
                ImSession s = imSessions.get(str(r.get("to")));
                if (s != null) s.push(Json.obj("ev", "signal", "name", r.get("name"), "from", u.phone));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown IM request " + r.get("op"));
        }
    }

    private static String archive(Map<String, Object> m) {
        return str(m.get("archive"));
    }

    private void addMembers(User by, String chat, Group g, List<Object> numbers, String archive, long now) {
        List<String> added = new ArrayList<>();
        for (Object o : numbers) {
            String n = digits(str(o));
            if (userByPhone(n) == null || g.members.containsKey(n)) continue;
            g.members.put(n, 2);
            added.add(n);
        }
        for (String n : added) {
            for (String m : g.members.keySet()) {
                imSend(m, Json.obj("ev", "joined", "chat", chat, "who", n, "role", 2, "archive", archive, "ts", now));
            }
            imSend(n, Json.obj("ev", "invite", "chat", chat));
        }
    }

    private String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private Map<String, Object> country(String iso) {
        return find(data.get("countries"), "iso", iso);
    }

    /** the country whose calling code is the longest prefix of a bare number */
    private String countryOfNumber(String phone) {
        String best = "";
        for (Object o : list(data.get("countries"))) {
            String code = str(map(o).get("code"));
            if (phone.startsWith(code) && code.length() > (best.isEmpty() ? 0 : str(country(best).get("code")).length())) {
                best = str(map(o).get("iso"));
            }
        }
        return best;
    }

    private static Map<String, Object> find(Object list, String key, Object value) {
        for (Object o : list(list)) if (str(map(o).get(key)).equals(str(value))) return map(o);
        return null;
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private static Answer fail(int status, String message) {
        return new Answer(status, Json.obj("errorMessage", message));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    private static BigDecimal num(Object o) {
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(str(o));
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }
}
