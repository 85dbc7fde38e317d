/*
 * Stand-in for the remote signing server that the SDK calls (base URL .../service/ras).
 *
 * It replaces the real server with a small HTTP server on 127.0.0.1 that speaks the signing
 * server's API as the SDK calls it: OAuth-style tokens, OTP and QR login, device certificates
 * issued from PKCS#10 requests, and authorisation requests signed by the device key. Clients
 * and users come from signing-server.json beside this file; OTPs and QR codes are printed to the
 * given stream in place of SMS, e-mail and the page that shows the code. All state is in memory.
 */
package com.talrero.stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The signing server stand-in: construct, {@link #start()}, point the SDK at {@link #getBaseUrl()}. */
public final class SigningServerStub {

    private static final String BASE_PATH = "/service/ras";
    private static final String DEFAULT_DATA = "stubs/com/talrero/stubs/server/signing-server.json";
    private static final long TOKEN_SECONDS = 3600;
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final int port;
    private final PrintStream out;
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Provider spongy = new BouncyCastleProvider();
    private final X500Name caName = new X500Name("CN=Signing Server Stub CA");
    private final KeyPair caKeys;

    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> otps = new HashMap<>();
    private final Map<String, String> qrCodes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Authorisation> authorisations = new LinkedHashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private String version = "6.5.0";
    private HttpServer server;

    /**
     * Reads the clients and users and makes the CA key pair; {@link #start()} opens the port.
     *
     * @param port     the port to bind on 127.0.0.1, or 0 for a free one
     * @param dataFile the JSON file with "clients" and "users"
     * @param out      where the issued OTPs and QR codes are printed
     */
    public SigningServerStub(int port, Path dataFile, PrintStream out) {
        this.port = port;
        this.out = out;
        try {
            Data data = GSON.fromJson(Files.readString(dataFile), Data.class);
            data.clients.forEach(c -> clients.put(c.clientId, c));
            data.users.forEach(u -> users.put(u.userId, u));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", spongy);
            generator.initialize(2048, random);
            caKeys = generator.generateKeyPair();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the server until the process ends.
     *
     * @param args optional port (else system property signing.server.port, else 8089) and data file
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("signing.server.port", 8089);
        Path data = Path.of(args.length > 1 ? args[1] : DEFAULT_DATA);
        SigningServerStub stub = new SigningServerStub(port, data, System.out);
        stub.start();
        System.out.println("Signing server stub listening at " + stub.getBaseUrl());
    }

    /** Binds 127.0.0.1 and starts serving. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    /** Stops serving and frees the port. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Returns the bound port once started, else the port asked for. */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** Returns http://127.0.0.1:PORT/service/ras, the URL the SDK saves. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /** Sets the version that GET /v1/about answers (default 6.5.0). */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** Returns the push device tokens registered for the user. */
    public synchronized Set<String> pushTokens(String userId) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(pushTokens.getOrDefault(userId, Set.of())));
    }

    /** Returns the ids of the devices registered for the user, oldest first. */
    public synchronized Set<String> deviceIds(String userId) {
        Set<String> ids = new LinkedHashSet<>();
        devices.forEach((id, device) -> {
            if (device.owner.equals(userId)) {
                ids.add(id);
            }
        });
        return Collections.unmodifiableSet(ids);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            JsonObject body = parse(exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                reply = route(exchange.getRequestMethod() + " " + path, bearer, body);
            }
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.error);
            error.addProperty("error_description", f.getMessage());
            reply = new Reply(f.status, error);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, json("error", "server_error", "error_description", String.valueOf(e)));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String call, String bearer, JsonObject body) throws Exception {
        switch (call) {
            case "POST /v1/authenticate/token": return token(body);
            case "POST /v1/authenticate/login": requireClient(bearer); return login(body);
            case "POST /v1/authenticate/otp": requireClient(bearer); return verifyOtp(body);
            case "POST /v1/authenticate/qr": requireClient(bearer); return verifyQr(body);
            case "POST /v1/authenticate/revoke": return revoke(userOf(bearer), body);
            case "GET /v1/about": userOf(bearer); return ok(json("version", version));
            case "GET /v1/devices/settings": return settings(userOf(bearer));
            case "POST /v1/devices": return createDevice(userOf(bearer), body);
            case "GET /v1/devices": return listDevices(userOf(bearer));
            case "GET /v1/authorization/pending": return pending(userOf(bearer));
            case "POST /v1/authorization": return queue(body);
            case "POST /v1/authorization/push/notification":
                return addPush(userOf(bearer), required(body, "device_token"));
            case "DELETE /v1/authorization/push/notification":
                if (!pushTokenInPath()) {
                    return removePush(userOf(bearer), required(body, "device_token"));
                }
                break;
            default: break;
        }
        String method = call.substring(0, call.indexOf(' '));
        String path = call.substring(method.length() + 1);
        String pushPrefix = "/v1/authorization/push/notification/";
        if (method.equals("DELETE") && path.startsWith(pushPrefix) && pushTokenInPath()) {
            return removePush(userOf(bearer), path.substring(pushPrefix.length()));
        }
        if (method.equals("DELETE") && path.startsWith("/v1/devices/")) {
            return deleteDevice(userOf(bearer), path.substring("/v1/devices/".length()));
        }
        if (path.startsWith("/v1/authorization/")) {
            String id = path.substring("/v1/authorization/".length());
            switch (method) {
                case "GET": return status(id);
                case "POST": return authorise(userOf(bearer), id, body);
                case "DELETE": return cancel(userOf(bearer), id);
                default: break;
            }
        }
        throw new Failure(404, "not_found", "no such call: " + call);
    }

    // ---- tokens and login ----

    private Reply token(JsonObject body) {
        Client client = clients.get(text(body, "client_id"));
        if (client == null || !client.clientSecret.equals(text(body, "client_secret"))) {
            throw new Failure(400, "invalid_client", "wrong client id or client secret");
        }
        String grant = String.valueOf(text(body, "grant_type"));
        switch (grant) {
            case "client_credentials":
                return ok(tokenAnswer(client.clientId, "client", null));
            case "password":
                User user = users.get(text(body, "username"));
                if (user == null || !user.password.equals(text(body, "password"))) {
                    throw new Failure(400, "invalid_grant", "wrong user name or password");
                }
                return ok(userTokens(user));
            case "refresh_token":
                String refresh = text(body, "refresh_token");
                Token held = live(refresh);
                if (held == null || !held.kind.equals("refresh")) {
                    throw new Failure(400, "invalid_grant", "unknown or revoked refresh token");
                }
                return ok(tokenAnswer(held.owner, "access", refresh));
            default:
                throw new Failure(400, "unsupported_grant_type", "unsupported grant_type " + grant);
        }
    }

    private Reply login(JsonObject body) {
        User user = user(body);
        JsonObject answer = json("auth_profile", user.authProfile);
        switch (user.authProfile) {
            case "OTP":
                Map<String, String> issued = new LinkedHashMap<>();
                JsonArray types = new JsonArray();
                for (String type : user.otpTypes) {
                    String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                    issued.put(type, otp);
                    types.add(type);
                    out.println("OTP " + user.userId + " " + type + " " + otp);
                }
                otps.put(user.userId, issued);
                answer.add("otp_types", types);
                break;
            case "QR_CODE":
                String qr = randomHex(16);
                qrCodes.put(user.userId, qr);
                out.println("QR " + user.userId + " " + qr);
                break;
            default:
                answer.add("token_info", userTokens(user));
                break;
        }
        out.flush();
        return ok(answer);
    }

    private Reply verifyOtp(JsonObject body) {
        User user = user(body);
        Map<String, String> issued = otps.get(user.userId);
        if (issued == null) {
            throw new Failure(400, "invalid_grant", "no OTP issued for " + user.userId + "; log in first");
        }
        Map<String, String> given = new HashMap<>();
        JsonElement list = body.get("otps");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                given.put(text(e.getAsJsonObject(), "otp_type"), text(e.getAsJsonObject(), "otp"));
            }
        }
        issued.forEach((type, otp) -> {
            if (!otp.equals(given.get(type))) {
                throw new Failure(400, "invalid_grant", "wrong or missing " + type);
            }
        });
        otps.remove(user.userId);
        return ok(userTokens(user));
    }

    private Reply verifyQr(JsonObject body) {
        User user = user(body);
        String issued = qrCodes.get(user.userId);
        if (issued == null || !issued.equals(text(body, "qr_code"))) {
            throw new Failure(400, "invalid_grant", "wrong QR code");
        }
        qrCodes.remove(user.userId);
        return ok(userTokens(user));
    }

    private Reply revoke(User user, JsonObject body) {
        String refresh = text(body, "token");
        Token held = tokens.get(refresh);
        if (held != null && held.kind.equals("refresh") && held.owner.equals(user.userId)) {
            tokens.remove(refresh);
        }
        return ok(new JsonObject());
    }

    private JsonObject userTokens(User user) {
        return tokenAnswer(user.userId, "access", newToken(user.userId, "refresh", Long.MAX_VALUE));
    }

    private JsonObject tokenAnswer(String owner, String kind, String refreshToken) {
        long expiry = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        JsonObject answer = json("access_token", newToken(owner, kind, expiry), "token_type", "Bearer",
                "expires_in", String.valueOf(TOKEN_SECONDS));
        if (refreshToken != null) {
            answer.addProperty("refresh_token", refreshToken);
        }
        return answer;
    }

    private String newToken(String owner, String kind, long expiresAt) {
        String value = randomHex(32);
        tokens.put(value, new Token(owner, kind, expiresAt));
        return value;
    }

    /** The token if known and not expired (an expired one is forgotten), else null. */
    private Token live(String value) {
        Token held = tokens.get(value);
        if (held != null && held.expiresAt < System.currentTimeMillis()) {
            tokens.remove(value);
            return null;
        }
        return held;
    }

    private void requireClient(String bearer) {
        Token held = live(bearer);
        if (held == null || !held.kind.equals("client")) {
            throw new Failure(401, "invalid_token", "unknown or expired client access token");
        }
    }

    private User userOf(String bearer) {
        Token held = live(bearer);
        if (held == null || !held.kind.equals("access")) {
            throw new Failure(401, "invalid_token", "unknown or expired user access token");
        }
        return users.get(held.owner);
    }

    private User user(JsonObject body) {
        User user = users.get(text(body, "user_id"));
        if (user == null) {
            throw new Failure(400, "invalid_request", "unknown user " + text(body, "user_id"));
        }
        return user;
    }

    // ---- devices ----

    private Reply settings(User user) {
        JsonObject answer = json("device_key_type", user.deviceKeyType);
        answer.addProperty("device_key_size", user.deviceKeySize);
        return ok(answer);
    }

    private Reply createDevice(User user, JsonObject body) throws Exception {
        PKCS10CertificationRequest csr;
        boolean valid;
        try {
            csr = new PKCS10CertificationRequest(decode(required(body, "csr")));
            valid = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(spongy)
                    .build(csr.getSubjectPublicKeyInfo()));
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(400, "invalid_request", "the csr is not a readable PKCS#10 request: " + e);
        }
        if (!valid) {
            throw new Failure(400, "invalid_request", "the CSR's signature does not verify");
        }
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(64, random),
                now, new Date(now.getTime() + 3L * 365 * 24 * 3600 * 1000), csr.getSubject(),
                csr.getSubjectPublicKeyInfo());
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(spongy).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(spongy)
                        .build(caKeys.getPrivate())));
        String id = UUID.randomUUID().toString();
        devices.put(id, new Device(user.userId, text(body, "device_name"), certificate));
        String encoded = Base64.getEncoder().encodeToString(certificate.getEncoded());
        return new Reply(201, json("device_id", id, "certificate", encoded));
    }

    private Reply listDevices(User user) {
        JsonArray list = new JsonArray();
        devices.forEach((id, device) -> {
            if (device.owner.equals(user.userId)) {
                list.add(json("device_id", id, "device_name", device.name));
            }
        });
        JsonObject answer = new JsonObject();
        answer.add("devices", list);
        return ok(answer);
    }

    private Reply deleteDevice(User user, String id) {
        Device device = devices.get(id);
        if (device == null || !device.owner.equals(user.userId)) {
            throw new Failure(404, "not_found", "no device " + id);
        }
        devices.remove(id);
        return ok(new JsonObject());
    }

    // ---- authorisation requests ----

    private Reply queue(JsonObject body) {
        User user = user(body);
        String id = UUID.randomUUID().toString();
        String xml = "<AuthorisationData><TransactionID>" + id + "</TransactionID><DeviceID/><MetaData>"
                + "<DisplayText>" + escape(required(body, "display_text")) + "</DisplayText></MetaData>"
                + "</AuthorisationData>";
        String request = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        authorisations.put(id, new Authorisation(user.userId, request));
        return ok(json("transaction_id", id));
    }

    private Reply status(String id) {
        Authorisation authorisation = authorisations.get(id);
        if (authorisation == null) {
            throw new Failure(404, "not_found", "no authorisation request " + id);
        }
        return ok(json("status", authorisation.status));
    }

    private Reply pending(User user) {
        for (Map.Entry<String, Authorisation> e : authorisations.entrySet()) {
            Authorisation a = e.getValue();
            if (a.owner.equals(user.userId) && a.status.equals("PENDING")) {
                return ok(json("transaction_id", e.getKey(), "request", a.request, "hash_algorithm", "SHA256"));
            }
        }
        return ok(new JsonObject());
    }

    private Reply authorise(User user, String id, JsonObject body) {
        Authorisation authorisation = authorisations.get(id);
        if (authorisation == null || !authorisation.owner.equals(user.userId)
                || !authorisation.status.equals("PENDING")) {
            throw new Failure(404, "not_found", "no pending authorisation request " + id);
        }
        // ISO-8859-1 maps each byte to one char, so the cut below keeps the signed bytes exactly.
        String signed = new String(decode(required(body, "signed_request")), StandardCharsets.ISO_8859_1);
        int start = signed.indexOf("<Signature>");
        int end = signed.indexOf("</Signature>", Math.max(start, 0));
        if (start < 0 || end < 0) {
            throw new Failure(400, "invalid_request", "the signed request has no Signature element");
        }
        String signature = signed.substring(start, end);
        String content = signed.substring(0, start) + signed.substring(end + "</Signature>".length());
        String digest = element(signature, "DigestMethod");
        String value = element(signature, "SignatureValue");
        if (digest == null || value == null) {
            throw new Failure(400, "invalid_request", "the Signature lacks DigestMethod or SignatureValue");
        }
        Device device = devices.get(element(content, "DeviceID"));
        if (device == null || !device.owner.equals(user.userId)) {
            throw new Failure(400, "invalid_request", "DeviceID is not a device registered for " + user.userId);
        }
        PublicKey key = device.certificate.getPublicKey();
        String algorithm = digest + "with" + (key.getAlgorithm().startsWith("EC") ? "ECDSA" : "RSA");
        boolean verified;
        try {
            Signature verifier = Signature.getInstance(algorithm, spongy);
            verifier.initVerify(key);
            verifier.update(content.getBytes(StandardCharsets.ISO_8859_1));
            verified = verifier.verify(decode(value));
        } catch (GeneralSecurityException | Failure e) {
            verified = false;
        }
        if (!verified) {
            throw new Failure(400, "invalid_signature",
                    "the " + algorithm + " signature does not verify with the device certificate");
        }
        authorisation.status = "AUTHORISED";
        return ok(json("status", authorisation.status));
    }

    private Reply cancel(User user, String id) {
        Authorisation authorisation = authorisations.get(id);
        if (authorisation == null || !authorisation.owner.equals(user.userId)) {
            throw new Failure(404, "not_found", "no authorisation request " + id);
        }
        authorisation.status = "CANCELLED";
        return ok(json("status", authorisation.status));
    }

    // ---- push ----

    private Reply addPush(User user, String deviceToken) {
        pushTokens.computeIfAbsent(user.userId, k -> new LinkedHashSet<>()).add(deviceToken);
        return ok(new JsonObject());
    }

    private Reply removePush(User user, String deviceToken) {
        pushTokens.getOrDefault(user.userId, new LinkedHashSet<>()).remove(deviceToken);
        return ok(new JsonObject());
    }

    /** From version 6.3 the push token is deleted by path; below it, by body (API.md). */
    private boolean pushTokenInPath() {
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0]);
        return major > 6 || major == 6 && parts.length > 1 && Integer.parseInt(parts[1]) >= 3;
    }

    // ---- helpers ----

    private static JsonObject parse(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "invalid_request", "the body is not a JSON object");
        }
    }

    /** The member as a string, or null when absent. */
    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(JsonObject object, String name) {
        String value = text(object, name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "invalid_request", "missing " + name);
        }
        return value;
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "invalid_request", "not Base64: " + e.getMessage());
        }
    }

    /** The text of the first {@code <tag>…</tag>} in the XML, or null. */
    private static String element(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">", Math.max(start, 0));
        return start < 0 || end < 0 ? null : xml.substring(start + tag.length() + 2, end);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** A JSON object of string members, given as name, value, name, value, … */
    private static JsonObject json(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private record Reply(int status, JsonObject body) { }

    private record Token(String owner, String kind, long expiresAt) { }

    private record Device(String owner, String name, X509Certificate certificate) { }

    private static final class Authorisation {
        final String owner;
        final String request;
        String status = "PENDING";

        Authorisation(String owner, String request) {
            this.owner = owner;
            this.request = request;
        }
    }

    /** An answer with an error status, thrown from anywhere in the handling of a call. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;

        Failure(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private static final class Data {
        List<Client> clients;
        List<User> users;
    }

    private static final class Client {
        String clientId;
        String clientSecret;
    }

    private static final class User {
        String userId;
        String password;
        String authProfile;
        List<String> otpTypes;
        String deviceKeyType;
        int deviceKeySize;
    }
}
