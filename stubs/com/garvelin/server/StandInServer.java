// Stand-in for the vendor's web API (the app's "server"), for tests and the start command only.
// A small JDK HttpServer on 127.0.0.1 (free port) that keeps, per signed-in account, what the app
// posts and answers from it: sign-in with a session cookie, the sync download/upload protocol,
// statistics and patterns computed from the stored readings, food search over foods.json, the
// device engine's analyzer upload, partner consents, cloud connections, mids, pro_connect, and a
// plain document/collection store for the other endpoints. No canned answers.
package com.garvelin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public final class StandInServer {
    public static final String SESSION_COOKIE = "_garvelin_session";

    /** Sync endpoint (relative to /api/v2/) to the JSON name its records travel under. */
    static final Map<String, String> SYNC = new LinkedHashMap<>();

    static {
        String[] pairs = {
            "readings", "readings", "notes", "notes", "foods", "foods", "exercises", "exercises",
            "fat_secret_food_ids", "fatSecretFoodIds", "hypo_events", "hypoEvents", "meters", "meters",
            "ketones", "ketones", "insulins", "insulins", "injectable_medications", "injectableMedications",
            "oral_medications", "oralMedications", "other_medications", "otherMedications", "users", "users",
            "consents", "consents", "consent/guardian_data", "guardianData", "users/care_programs", "carePrograms",
            "goals", "goals", "shopify/order_details", "orderDetails",
            "generic_enrollment/selected_devices", "selectedDevices", "sync/completed", "syncEvents",
            "cgm_devices", "cgmDevices", "cgm/egvs", "egvs", "cgm/readings", "readings",
            "cgm/carbs_events", "carbsEvents", "cgm/exercise_events", "exerciseEvents",
            "cgm/health_events", "healthEvents", "cgm/insulin_events", "insulinEvents",
            "pumps", "pumps", "pumps/readings", "readings", "pumps/events", "events", "pumps/alarms", "alarms",
            "pumps/settings", "settings", "pumps/normal_boluses", "normalBoluses",
            "pumps/extended_boluses", "extendedBoluses", "pumps/temporary_basals", "temporaryBasals",
            "pumps/suspend_basals", "suspendBasals", "pumps/scheduled_basals", "scheduledBasals",
            "pumps/injection_boluses", "injectionBoluses", "pumps/injection_basals", "injectionBasals",
            "pumps/daily_insulin_summaries", "dailyInsulinSummaries", "insulin_pens", "insulinPens",
            "insulin_pen/alarms", "alarms", "weights", "weights", "blood_pressures", "bloodPressures",
            "a1cs", "a1cs", "validic/biometric_measurements", "biometricMeasurements",
            "validic/fitnesses", "fitnesses", "validic/nutrition", "nutritions",
            "validic/routines", "routines", "validic/weights", "weights",
            "mids/treatment_plans", "treatmentPlans",
        };
        for (int i = 0; i < pairs.length; i += 2) SYNC.put(pairs[i], pairs[i + 1]);
    }

    /** Paths answered without a session. */
    private static final String[] PUBLIC = {
        "users/sign_in", "users/password", "users/region", "countries", "server_time", "enroll/sign_up",
        "enrollments", "reference/", "search", "item", "kiosk/", "videos/", "client_alert",
    };

    /** A new account's preferences: meal times in seconds of the day, glucose targets in mg/dL x 100. */
    private static final String DEFAULT_PREFERENCE = "{\"breakfastBegin\":18000,\"lunchBegin\":36000,\"dinnerBegin\":54000,"
        + "\"midnightSnackBegin\":75600,\"beforeMealNormalGlucoseMax\":13000,\"afterMealNormalGlucoseMax\":18000,"
        + "\"normalGlucoseMin\":7000,\"meterUnits\":\"mgdl\",\"primeDetection\":\"disabled\"}";

    /** The user's last sync per kind of device, kept as its records are uploaded. */
    private static final Map<String, String> LAST_SYNC = Map.of("readings", "meter", "cgm/egvs", "cgmDevice", "pumps/readings", "pump");

    /** How lists that nothing has been posted to yet are answered. */
    private static final Map<String, String> EMPTY = new HashMap<>();

    static {
        String[] pairs = {
            "reminders", "{\"reminders\":[]}", "adherence_cards", "{\"adherenceCards\":[]}",
            "client_alert", "{\"clientAlerts\":[]}", "syncable_user_devices", "{\"syncable_user_devices\":[]}",
            "cloud_integrations", "{\"cloudIntegrations\":[]}",
            // an ordinary account's config until one is posted: the features of features.json enabled, every device available
            "users/mobile_app_config", appConfig(),
        };
        for (int i = 0; i < pairs.length; i += 2) EMPTY.put(pairs[i], pairs[i + 1]);
    }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonObject> accounts = new HashMap<>();   // email -> {user, password}
    private final Map<String, String> sessions = new HashMap<>();       // session id -> email
    private final Map<String, Map<String, Object>> stores = new HashMap<>(); // email -> path -> data
    private final JsonArray foods;
    private final JsonArray products = dataFile("products.json");
    private final JsonArray offeredConnections = dataFile("cloud_connections.json");
    private final JsonArray patients = dataFile("patients.json");
    private final JsonArray subregions = dataFile("subregions.json");
    private final JsonArray careTeams = dataFile("care_teams.json");
    private final Map<String, JsonObject> links = branchLinks();              // Branch link alias -> its parameters
    private long lastStamp;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        try (InputStream in = StandInServer.class.getResourceAsStream("foods.json")) {
            foods = in == null ? new JsonArray()
                : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    /** The user record an account holds (what the app sent and synced), or null without the account. */
    public synchronized JsonObject storedUser(String email) {
        return accounts.containsKey(email) ? user(email) : null;
    }

    /** What the app posted to or stored at a path for the account (a document or a collection), or null. */
    public synchronized JsonElement stored(String email, String path) {
        Object o = stores.getOrDefault(email, Map.of()).get("doc:" + path);
        return o instanceof Collection ? ((Collection) o).toJson() : (JsonElement) o;
    }

    /** An ordinary account's app config (users/mobile_app_config): each feature features.json lists, enabled. */
    private static String appConfig() {
        JsonObject features = new JsonObject();
        for (JsonElement feature : dataFile("features.json")) features.addProperty(feature.getAsString(), "enabled");
        JsonObject devices = new JsonObject();
        devices.add("availableDeviceIds", new JsonArray());
        devices.addProperty("allDevicesAvailable", true);
        JsonObject o = new JsonObject();
        o.add("availableFeatures", features);
        o.add("deviceFeatures", devices);
        return o.toString();
    }

    /** The devices the server lists for the app (reference/devices), from devices.json. */
    private JsonObject deviceList() {
        JsonObject o = new JsonObject();
        o.add("devices", dataFile("devices.json"));
        return o;
    }

    /** The countries the server serves (countries.json: code, name, glucose unit, majority age, weight unit), each with its region's URLs. */
    private JsonObject countries() {
        JsonArray list = dataFile("countries.json");
        for (JsonElement c : list) {
            c.getAsJsonObject().add("subregions", subregions(str(c.getAsJsonObject(), "countryCode")));
            c.getAsJsonObject().add("urls", regionUrls());
        }
        JsonObject o = new JsonObject();
        o.add("countries", list);
        return o;
    }

    /** The medication references the server offers (reference/medications), from medications.json. */
    private JsonObject medications() {
        JsonObject o = new JsonObject();
        o.add("medications", dataFile("medications.json"));
        return o;
    }

    /** A list the server owns, from a data file beside foods.json. */
    private static JsonArray dataFile(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    /** Base URL of this server, e.g. http://127.0.0.1:41234 (the app adds /api/v2/). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().url());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            path = path.replaceFirst("^/(api/v[23]/)?", "").replaceFirst("/$", "").replaceFirst("\\.json$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // a device's bytes (application/octet-stream) keep one char a byte
            boolean bytes = "application/octet-stream".equals(ex.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(readAll(ex.getRequestBody()), bytes ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            synchronized (this) {
                route(ex, method, path, q, body);
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, String body)
            throws IOException {
        if (path.equals("users/sign_in") || path.equals("kiosk/sign_in")) {
            signIn(ex, body);
            return;
        }
        if (method.equals("POST") && path.equals("enrollments")) {
            enroll(ex, json(body));
            return;
        }
        if (method.equals("POST") && (path.equals("users") || path.equals("enroll/sign_up"))) {
            createAccount(ex, json(body));
            return;
        }
        if (method.equals("POST") && path.equals("users/patient_details")) {
            patientDetails(ex, str(json(body), "uniqueCode"));
            return;
        }
        if (method.equals("PATCH") && path.equals("users/mobile_activations")) {
            activate(ex, json(body));
            return;
        }
        if (path.startsWith("v1/")) {
            branch(ex, path, json(body.isEmpty() ? "{}" : body));
            return;
        }
        if (path.startsWith("guardian_consents/")) {
            guardianConsent(ex, path.substring(18));
            return;
        }
        if (path.startsWith("consents/")) {
            consentPage(ex, path.substring(9));
            return;
        }
        if (path.equals("server_time")) {
            JsonObject o = new JsonObject();
            Date now = new Date();
            o.addProperty("serverTime", iso(now));
            Date client = parseIso(q.get("clientTime"));
            o.addProperty("serverClientRequestTimeDifference", client == null ? 0 : (now.getTime() - client.getTime()) / 1000.0);
            send(ex, 200, o);
            return;
        }
        if (path.equals("users/region")) {
            JsonObject o = new JsonObject();
            o.add("urls", regionUrls());
            send(ex, 200, o);
            return;
        }
        if (path.equals("countries")) {
            send(ex, 200, countries());
            return;
        }
        if (path.equals("search") || path.equals("item")) {
            send(ex, 200, foodSearch(path, q));
            return;
        }
        if (path.equals("users/password")) {
            JsonObject b = json(body);
            String email = b.has("email") ? b.get("email").getAsString() : b.getAsJsonObject("user").get("email").getAsString();
            send(ex, accounts.containsKey(email.toLowerCase()) ? 200 : 404, new JsonObject());
            return;
        }
        String email = sessionEmail(ex);
        if (email == null && !isPublic(path)) {
            send(ex, 421, error("You need to sign in or sign up before continuing."));
            return;
        }
        Map<String, Object> store = stores.computeIfAbsent(email == null ? "" : email, k -> new HashMap<>());
        if (path.equals("users/sign_out")) {
            sessions.values().remove(email);
            send(ex, 200, new JsonObject());
        } else if (SYNC.containsKey(path) && !path.equals("sync/completed") || path.equals("sync/completed") && method.equals("POST")) {
            sync(ex, method, path, q, body, store, email);
        } else if (path.equals("user_data") || path.equals("first_date")) {
            presence(ex, path, q, store);
        } else if (path.startsWith("statistics/readings/")) {
            send(ex, 200, Stats.statistics(path.substring(20), q, store, user(email)));
        } else if (path.startsWith("patterns/")) {
            send(ex, 200, Stats.patterns(path.substring(9), q.get("sourceType"), store, user(email)));
        } else if (path.equals("foods/frequents")) {
            send(ex, 200, frequents(store));
        } else if (path.startsWith("pro_connect")) {
            proConnect(ex, method, path, body, store, email);
        } else if (path.startsWith("cloud_connections")) {
            cloudConnections(ex, method, path, q, store, email);
        } else if (path.equals("mids/patient_adjustments") || path.equals("mids/feedbacks")) {
            mids(ex, method, path, body, store);
        } else if (path.startsWith("analyzer/upload/")) {
            analyzerUpload(ex, method, path, body, store, email);
        } else if (path.equals("partners/medtronic/link") || path.equals("partners/medtronic/unlink") || path.equals("partners/medtronic/carelink_process")) {
            pumpCloudLink(ex, path, body, email);
        } else if (path.equals("partners/medtronic/upload") && method.equals("POST")) {
            pumpUpload(ex, body, store, email);
        } else if (path.startsWith("partners/partner_consents/") && !path.endsWith("resend_guardian_consent")) {
            partnerConsents(ex, method, path, body, store);
        } else if (path.equals("users/deactivate") && method.equals("PUT")) {
            deactivate(ex, body, email);
        } else if (path.equals("eligibility/addresses")) {
            eligibilityAddress(ex, email);
        } else if (path.equals("shopify/products")) {
            send(ex, 200, products);
        } else if (path.equals("reference/compatible_pens")) {
            send(ex, 200, compatiblePens());
        } else if (path.equals("reference/devices")) {
            send(ex, 200, deviceList());
        } else if (path.equals("reference/medications")) {
            send(ex, 200, medications());
        } else if (path.equals("pdf/download")) {
            sendBytes(ex, "application/pdf", Stats.pdf(q, store));
        } else {
            documents(ex, method, path, body, store);
        }
    }

    // ---------------------------------------------------------------- accounts

    private void createAccount(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject user = body.has("user") ? body.getAsJsonObject("user") : body;
        String email = user.get("email").getAsString().toLowerCase();
        if (accounts.containsKey(email)) {
            send(ex, 422, JsonParser.parseString("{\"errors\":{\"email\":[\"email_taken\"]}}"));
            return;
        }
        JsonObject record = user.deepCopy();
        String password = record.remove("password").getAsString();
        record.addProperty("guid", UUID.randomUUID().toString());
        record.addProperty("garvelinCode", Integer.toString(Math.abs(email.hashCode()) % 900000 + 100000));
        record.addProperty("updatedAt", stamp());
        // What the server gives every new account: the default preferences, no sync yet, the country of residence.
        if (!record.has("preference")) record.add("preference", json(DEFAULT_PREFERENCE));
        if (!record.has("lastSyncTimestamps")) record.add("lastSyncTimestamps", new JsonObject());
        if (!record.has("countryOfResidence")) record.addProperty("countryOfResidence", record.has("country") ? str(record, "country") : "usa");
        JsonObject account = new JsonObject();
        account.addProperty("password", password);
        account.addProperty("signedIn", false);
        accounts.put(email, account);
        minorFields(record, account);
        Map<String, Object> store = stores.computeIfAbsent(email, k -> new HashMap<>());
        records(store, "users").put(record.get("guid").getAsString(), record);
        openSession(ex, email);
        JsonObject o = new JsonObject();
        o.add("user", record);
        send(ex, 200, o);
    }

    /** A country's states or provinces (subregions.json), which address forms offer. */
    private JsonArray subregions(String country) {
        JsonArray list = new JsonArray();
        for (JsonElement e : subregions) if (country.equals(str(e.getAsJsonObject(), "country"))) list.add(e);
        return list;
    }

    /** The patient a care team set up for a unique code (patients.json), or null. */
    private JsonObject patient(String code) {
        for (JsonElement e : patients) if (code.equals(str(e.getAsJsonObject(), "uniqueCode"))) return e.getAsJsonObject();
        return null;
    }

    private boolean activated(String code) {
        return accounts.values().stream().anyMatch(a -> code.equals(str(a, "uniqueCode")));
    }

    /** users/patient_details (no session): the patient set up for the code; an activated code has expired. */
    private void patientDetails(HttpExchange ex, String code) throws IOException {
        JsonObject patient = patient(code);
        if (patient == null) {
            send(ex, 404, error("no patient for " + code));
        } else if (activated(code)) {
            send(ex, 422, JsonParser.parseString("{\"errors\":{\"unique_code\":[\"unique_code_expired\"]}}"));
        } else {
            send(ex, 200, patient);
        }
    }

    /**
     * users/mobile_activations (no session): the account of the patient a care team set up for the
     * unique code is activated with what the app sends (email, password, names, birth date, consents,
     * guardian); an unknown or already activated code is refused.
     */
    private void activate(HttpExchange ex, JsonObject body) throws IOException {
        String code = str(body, "uniqueCode");
        if (patient(code) == null || activated(code) || accounts.containsKey(str(body, "email").toLowerCase())) {
            send(ex, 422, JsonParser.parseString("{\"errors\":{\"code\":[\"invalid_code\"]}}"));
            return;
        }
        createAccount(ex, body);
        accounts.get(str(body, "email").toLowerCase()).addProperty("uniqueCode", code);
    }

    /**
     * enrollments (a sign-up): a code a care team set up for a patient (patients.json) enrolls the
     * new account as "unique" and is used up; a care team's code (care_teams.json) as "proconnect",
     * which the app then joins; any other code is refused as the activation refuses it; a sign-up
     * without a code is as users.
     */
    private void enroll(HttpExchange ex, JsonObject body) throws IOException {
        String code = str(body, "code"), email = str(body, "email").toLowerCase();
        String type = code.isEmpty() || accounts.containsKey(email) ? null
            : patient(code) != null && !activated(code) ? "unique" : careTeam(code) != null ? "proconnect" : "";
        if ("".equals(type)) {
            send(ex, 422, JsonParser.parseString("{\"errors\":{\"code\":[\"invalid_code\"]}}"));
            return;
        }
        if (type != null) body.addProperty("enrollmentType", type);
        createAccount(ex, body);
        if ("unique".equals(type)) accounts.get(email).addProperty("uniqueCode", code);
    }

    /** eligibility/addresses: the address the care team set up for the account's unique code, else 404. */
    private void eligibilityAddress(HttpExchange ex, String email) throws IOException {
        JsonObject patient = patient(str(accounts.get(email), "uniqueCode"));
        if (patient == null || !patient.has("address")) {
            send(ex, 404, error("no address on file"));
            return;
        }
        JsonObject o = new JsonObject();
        o.add("address", patient.get("address"));
        send(ex, 200, o);
    }

    /** users/deactivate: with the account's password the account is closed (204), else 401. */
    private void deactivate(HttpExchange ex, String body, String email) throws IOException {
        if (!accounts.get(email).get("password").getAsString().equals(str(json(body), "password"))) {
            send(ex, 401, error("Invalid password"));
            return;
        }
        accounts.remove(email);
        stores.remove(email);
        sessions.values().removeIf(email::equals);
        ex.sendResponseHeaders(204, -1);
    }

    /**
     * Server-set: a user younger than the majority age of the country of residence (countries.json)
     * is a minor, whose account waits for the guardian's consent (guardian_consents/{token}).
     */
    private void minorFields(JsonObject user, JsonObject account) {
        int majority = 18;
        for (JsonElement c : dataFile("countries.json")) {
            if (str(c.getAsJsonObject(), "countryCode").equals(str(user, "countryOfResidence"))) majority = c.getAsJsonObject().get("majorityAge").getAsInt();
        }
        String born = str(user, "dateOfBirth");
        boolean minor = born.length() >= 10 && java.time.Period.between(java.time.LocalDate.parse(born.substring(0, 10)),
            java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears() < majority;
        if (minor && !account.has("guardianToken")) account.addProperty("guardianToken", UUID.randomUUID().toString());
        user.addProperty("isMinor", minor);
        user.addProperty("guardianConsented", account.has("guardianConsented"));
    }

    /** The link in the consent email the server sends a minor's guardian. */
    public synchronized String guardianConsentLink(String email) {
        return url() + "/guardian_consents/" + str(accounts.get(email), "guardianToken");
    }

    /** guardian_consents/{token} (the guardian's link, no session): the minor's account is consented and unlocked. */
    private void guardianConsent(HttpExchange ex, String token) throws IOException {
        for (Map.Entry<String, JsonObject> a : accounts.entrySet()) {
            if (!token.equals(str(a.getValue(), "guardianToken"))) continue;
            a.getValue().addProperty("guardianConsented", true);
            JsonObject user = user(a.getKey());
            minorFields(user, a.getValue());
            user.addProperty("updatedAt", stamp());
            send(ex, 200, new JsonObject());
            return;
        }
        send(ex, 404, error("no consent asked for " + token));
    }

    /**
     * The link service's (Branch's) part: the activation link a care team's patient gets (one per
     * patients.json entry, created with the patient's unique code, country and activation type),
     * resolved when the app opens with it (v1/install, v1/open: "android_app_link_url") into the
     * session's "data"; its other requests (v1/close...) are acknowledged.
     */
    private void branch(HttpExchange ex, String path, JsonObject body) throws IOException {
        JsonObject o = new JsonObject();
        if (path.equals("v1/install") || path.equals("v1/open")) {
            String appLink = str(body, "android_app_link_url");
            JsonObject data = new JsonObject();
            JsonObject link = links.get(appLink.substring(appLink.lastIndexOf('/') + 1));
            data.addProperty("+clicked_branch_link", link != null);
            data.addProperty("+is_first_session", path.equals("v1/install"));
            if (link != null) {
                data.addProperty("~referring_link", appLink);
                link.entrySet().forEach(en -> data.add(en.getKey(), en.getValue()));
            }
            String device = str(body, "randomized_device_token");
            o.addProperty("session_id", UUID.randomUUID().toString());
            o.addProperty("randomized_bundle_token", UUID.randomUUID().toString());
            o.addProperty("randomized_device_token", device.isEmpty() ? UUID.randomUUID().toString() : device);
            o.addProperty("link", url() + "/link/");
            o.addProperty("data", gson.toJson(data));
        }
        send(ex, 200, o);
    }

    /** Each patient's activation link, by alias. */
    private Map<String, JsonObject> branchLinks() {
        Map<String, JsonObject> made = new LinkedHashMap<>();
        for (JsonElement e : patients) {
            JsonObject link = new JsonObject();
            link.addProperty("unique_code", str(e.getAsJsonObject(), "uniqueCode"));
            link.addProperty("country_of_residence", str(e.getAsJsonObject(), "countryOfResidence"));
            link.addProperty("activation_type", "Mobile Activation");
            made.put(UUID.randomUUID().toString().substring(0, 8), link);
        }
        return made;
    }

    /** The activation link of the patient set up for the unique code (the care team's invitation holds it). */
    public synchronized String activationLink(String code) {
        for (Map.Entry<String, JsonObject> l : links.entrySet()) {
            if (code.equals(str(l.getValue(), "unique_code"))) return url() + "/link/" + l.getKey();
        }
        return null;
    }

    private void signIn(HttpExchange ex, String body) throws IOException {
        JsonObject login = json(body).getAsJsonObject("userLogin");
        String email = login.get("email").getAsString().toLowerCase();
        JsonObject account = accounts.get(email);
        if (account == null || !account.get("password").getAsString().equals(login.get("password").getAsString())) {
            send(ex, 401, error("Invalid email or password."));
            return;
        }
        JsonObject userLogin = new JsonObject();
        userLogin.addProperty("email", email);
        userLogin.addProperty("firstMobileLogin", !account.get("signedIn").getAsBoolean());
        account.addProperty("signedIn", true);
        openSession(ex, email);
        JsonObject o = new JsonObject();
        o.add("userLogin", userLogin);
        send(ex, 200, o);
    }

    private void openSession(HttpExchange ex, String email) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, email);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; path=/; HttpOnly");
    }

    /** The session from the Cookie header, or from "Authorization: Bearer {cookies}" (the device engine's uploads). */
    private String sessionEmail(HttpExchange ex) {
        List<String> cookies = new ArrayList<>();
        if (ex.getRequestHeaders().get("Cookie") != null) cookies.addAll(ex.getRequestHeaders().get("Cookie"));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) cookies.add(auth.replaceFirst("^Bearer ", ""));
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private JsonObject user(String email) {
        if (email == null) return null;
        Map<String, JsonObject> users = records(stores.get(email), "users");
        return users.isEmpty() ? null : users.values().iterator().next();
    }

    private static boolean isPublic(String path) {
        for (String p : PUBLIC) if (path.equals(p) || p.endsWith("/") && path.startsWith(p)) return true;
        return false;
    }

    private JsonObject regionUrls() {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"apiBase", "webApp", "omnipodMiddleware"}) o.addProperty(k, url());
        o.addProperty("analyzer", ""); // no regional analyzer: the app's analyzer setting applies
        return o;
    }

    // ---------------------------------------------------------------- sync protocol

    @SuppressWarnings("unchecked")
    static Map<String, JsonObject> records(Map<String, Object> store, String endpoint) {
        return (Map<String, JsonObject>) store.computeIfAbsent("sync:" + endpoint, k -> new LinkedHashMap<String, JsonObject>());
    }

    private void sync(HttpExchange ex, String method, String path, Map<String, String> q, String body,
                      Map<String, Object> store, String email) throws IOException {
        String name = SYNC.get(path);
        Map<String, JsonObject> records = records(store, path);
        if (method.equals("GET") && q.containsKey("endDate") && !q.containsKey("lastUpdatedAt")) {
            // a date range (v3), not the paging protocol
            JsonArray list = new JsonArray();
            for (JsonObject o : records.values()) {
                String when = time(o);
                if (when.compareTo(q.getOrDefault("startDate", "")) >= 0 && when.compareTo(q.get("endDate")) <= 0) list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add(name, list);
            send(ex, 200, o);
            return;
        }
        if (method.equals("GET")) {
            String afterStamp = q.getOrDefault("lastUpdatedAt", "");
            String afterGuid = q.getOrDefault("lastGuid", "");
            int limit = Integer.parseInt(q.getOrDefault("limit", "10000"));
            boolean softDeleted = Boolean.parseBoolean(q.get("sendSoftDeleted"));
            String startDate = q.get("startDate");
            List<JsonObject> sorted = new ArrayList<>(records.values());
            sorted.sort(Comparator.comparing((JsonObject o) -> str(o, "updatedAt")).thenComparing(o -> str(o, "guid")));
            JsonArray page = new JsonArray();
            String lastStamp = afterStamp, lastGuid = afterGuid;
            boolean lastPage = true;
            for (JsonObject o : sorted) {
                int c = str(o, "updatedAt").compareTo(afterStamp);
                // the account's one user is always answered: the app reads it from every download
                if (!path.equals("users") && (c < 0 || c == 0 && str(o, "guid").compareTo(afterGuid) <= 0)) continue;
                if (page.size() == limit) {
                    lastPage = false;
                    break;
                }
                lastStamp = str(o, "updatedAt");
                lastGuid = str(o, "guid");
                boolean deleted = o.has("softDeleted") && !o.get("softDeleted").isJsonNull() && o.get("softDeleted").getAsBoolean();
                String when = time(o);
                if (deleted && !softDeleted || startDate != null && !when.isEmpty() && when.compareTo(startDate) < 0) continue;
                page.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("lastPage", lastPage);
            o.addProperty("lastUpdatedAt", lastStamp);
            o.addProperty("lastGuid", lastGuid);
            o.add(name, page);
            send(ex, 200, o);
            return;
        }
        JsonElement list = json(body).get(name);
        if (list == null || !list.isJsonArray()) {
            JsonObject o = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add(error("body must hold an array named " + name));
            o.add(name, errors);
            send(ex, 422, o);
            return;
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!o.has("guid") || o.get("guid").isJsonNull()) o.addProperty("guid", UUID.randomUUID().toString());
            if (path.equals("users")) {
                // one user per account: its guid and code stay the server's
                JsonObject current = user(email);
                o.addProperty("guid", current.get("guid").getAsString());
                o.addProperty("garvelinCode", current.get("garvelinCode").getAsString());
                current.entrySet().forEach(en -> { if (!o.has(en.getKey())) o.add(en.getKey(), en.getValue()); });
                minorFields(o, accounts.get(email));
            }
            o.remove("updatedByClient");
            o.addProperty("updatedAt", stamp());
            // a pump the app uploads is a device uploading to the account: the field is the server's, which marks it so,
            // and names its reference device when the app names none
            if (path.equals("pumps")) o.addProperty("activelyUploaded", true);
            if (path.equals("pumps") && (!o.has("referenceDeviceId") || o.get("referenceDeviceId").isJsonNull())) {
                JsonElement reference = pumpReference(str(o, "brand"), null);
                if (reference != null) o.add("referenceDeviceId", reference);
            }
            keepLastSync(store, path, o, records);
            records.put(o.get("guid").getAsString(), o);
        }
        if (path.equals("insulin_pens") && list.getAsJsonArray().size() > 0) {
            // an account with a smart pen: the server allows prime detection of its doses
            JsonObject user = user(email);
            user.addProperty("allowPrimeDetection", true);
            user.addProperty("updatedAt", stamp());
        }
        if (LAST_SYNC.containsKey(path) && list.getAsJsonArray().size() > 0) {
            JsonObject user = user(email);
            user.getAsJsonObject("lastSyncTimestamps").addProperty(LAST_SYNC.get(path), iso(new Date()));
            user.addProperty("updatedAt", stamp());
        }
        send(ex, 200, new JsonObject());
    }

    /**
     * A meter's or CGM's lastSyncTimestamp is the server's (the app sends it as null): the syncTimestamp of the device's
     * latest sync event (sync/completed, source = the device's guid), kept when the app uploads the device again.
     */
    private void keepLastSync(Map<String, Object> store, String path, JsonObject o, Map<String, JsonObject> records) {
        if (path.equals("meters") || path.equals("cgm_devices")) {
            JsonObject kept = records.get(o.get("guid").getAsString());
            if (kept != null && kept.has("lastSyncTimestamp")) o.add("lastSyncTimestamp", kept.get("lastSyncTimestamp"));
            else o.remove("lastSyncTimestamp");
        } else if (path.equals("sync/completed")) {
            for (String devices : new String[] {"meters", "cgm_devices"}) {
                JsonObject device = records(store, devices).get(str(o, "source"));
                if (device == null) continue;
                device.add("lastSyncTimestamp", o.get("syncTimestamp"));
                device.addProperty("updatedAt", stamp());
            }
        }
    }

    /** When a record happened: its timestamp, display time or system time. */
    static String time(JsonObject o) {
        return str(o, o.has("timestamp") ? "timestamp" : o.has("displayTime") ? "displayTime" : "systemTime");
    }

    /**
     * user_data: per day (yyyy-MM-dd) and overall, which record types have entries between
     * startDate and endDate; first_date: the earliest entry of any type.
     */
    private void presence(HttpExchange ex, String path, Map<String, String> q, Map<String, Object> store) throws IOException {
        JsonObject o = new JsonObject();
        JsonObject overall = new JsonObject();
        String first = null;
        for (Map.Entry<String, String> sync : SYNC.entrySet()) {
            for (JsonObject r : records(store, sync.getKey()).values()) {
                String when = time(r);
                if (when.length() < 10) continue;
                if (first == null || when.compareTo(first) < 0) first = when;
                if (when.compareTo(q.getOrDefault("startDate", "")) < 0 || q.containsKey("endDate") && when.compareTo(q.get("endDate")) > 0) continue;
                String day = when.substring(0, 10);
                if (!o.has(day)) o.add(day, new JsonObject());
                o.getAsJsonObject(day).addProperty(sync.getValue(), true);
                overall.addProperty(sync.getValue(), true);
            }
        }
        if (path.equals("first_date")) {
            if (first == null) {
                send(ex, 404, error("no data"));
                return;
            }
            o = new JsonObject();
            o.addProperty("firstData", first);
        } else {
            o.add("overall", overall);
        }
        send(ex, 200, o);
    }

    /** Server modification time: ISO-8601 UTC with milliseconds, strictly increasing. */
    private String stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return iso(new Date(lastStamp));
    }

    // ---------------------------------------------------------------- foods

    private JsonObject foodSearch(String path, Map<String, String> q) {
        JsonObject o = new JsonObject();
        if (path.equals("search")) {
            String query = q.getOrDefault("query", "").toLowerCase();
            JsonArray common = new JsonArray(), branded = new JsonArray();
            for (JsonElement e : foods) {
                JsonObject f = e.getAsJsonObject();
                if (!str(f, "food_name").toLowerCase().contains(query)) continue;
                (f.has("brand_name") ? branded : common).add(f);
            }
            o.add("common", common);
            o.add("branded", branded);
        } else {
            // a common food is known by its name, a branded one by its id or barcode
            String id = q.containsKey("upc") ? q.get("upc") : q.getOrDefault("uniqueId", "");
            JsonArray found = new JsonArray();
            for (JsonElement e : foods) {
                JsonObject f = e.getAsJsonObject();
                if (id.equals(str(f, "external_id")) || id.equals(str(f, "upc")) || id.equalsIgnoreCase(str(f, "food_name"))) found.add(f);
            }
            o.add("foods", found);
        }
        return o;
    }

    /** The server's list of insulin pens per pen device type (compatible_pens.json beside foods.json). */
    private static JsonElement compatiblePens() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("compatible_pens.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** The user's logged foods by name, most often logged first: the latest one's guid and the count. */
    private JsonObject frequents(Map<String, Object> store) {
        Map<String, JsonObject> byName = new TreeMap<>();
        for (JsonObject food : records(store, "foods").values()) {
            JsonObject entry = byName.computeIfAbsent(str(food, "name"), n -> new JsonObject());
            entry.addProperty("guid", str(food, "guid"));
            entry.addProperty("count", entry.has("count") ? entry.get("count").getAsInt() + 1 : 1);
        }
        List<JsonObject> list = new ArrayList<>(byName.values());
        list.sort(Comparator.comparing((JsonObject x) -> -x.get("count").getAsInt()));
        JsonObject o = new JsonObject();
        o.add("frequents", gson.toJsonTree(list));
        return o;
    }

    // ---------------------------------------------------------------- cloud connections

    /**
     * cloud_connections: the list; {id}/connection_url gives this server's authorize page, which
     * connects {id} and redirects to the app's redirectUrl; {id}/credentials connects with
     * credentials; hedia/url needs a Hedia connection; DELETE {id} disconnects.
     */
    private void cloudConnections(HttpExchange ex, String method, String path, Map<String, String> q,
                                  Map<String, Object> store, String email) throws IOException {
        Map<String, JsonObject> connections = records(store, "cloud_connections");
        String[] parts = path.split("/");
        String id = parts.length > 1 ? parts[1] : null;
        String action = parts.length > 2 ? parts[2] : "";
        JsonObject o = new JsonObject();
        if (id == null) {
            o.add("cloudConnections", offeredConnections(connections, str(user(email), "garvelinCode")));
        } else if (method.equals("DELETE")) {
            if (connections.remove(id) == null) {
                send(ex, 404, error("not connected: " + id));
                return;
            }
        } else if (action.equals("connection_url")) {
            o.addProperty("redirectUrl", url() + "/api/v3/cloud_connections/" + id + "/authorize?redirectUrl="
                + java.net.URLEncoder.encode(q.getOrDefault("redirectUrl", ""), StandardCharsets.UTF_8));
        } else if (action.equals("authorize") || action.equals("credentials")) {
            JsonObject c = new JsonObject();
            for (String k : new String[] {"name", "integration"}) c.addProperty(k, id);
            c.addProperty("garvelinCode", str(user(email), "garvelinCode"));
            for (String k : new String[] {"iconUrl", "text", "successText"}) c.addProperty(k, "");
            c.addProperty("startDate", iso(new Date()));
            connections.put(id, c);
            if (action.equals("authorize")) {
                ex.getResponseHeaders().set("Location", q.getOrDefault("redirectUrl", "") + "?postLoginIntegration=" + id);
                ex.sendResponseHeaders(302, -1);
                return;
            }
        } else if (id.equals("hedia") && action.equals("url")) {
            if (!connections.containsKey("HEDIA_CLOUD")) {
                send(ex, 404, error("Hedia is not connected"));
                return;
            }
            o.addProperty("url", url() + "/hedia?timeZone=" + java.net.URLEncoder.encode(q.getOrDefault("timeZone", ""), StandardCharsets.UTF_8));
        }
        send(ex, 200, o);
    }

    /** Every offered connection (cloud_connections.json), with the user's start date where connected. */
    private JsonArray offeredConnections(Map<String, JsonObject> connections, String garvelinCode) {
        JsonArray list = new JsonArray();
        for (JsonElement e : offeredConnections) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("garvelinCode", garvelinCode);
            c.addProperty("iconUrl", url() + "/icons/" + str(c, "integration") + ".png");
            JsonObject made = connections.get(str(c, "integration"));
            c.add("startDate", made == null ? null : made.get("startDate"));
            list.add(c);
        }
        return list;
    }

    /**
     * Dose-titration programme: POST {patientAdjustment} keeps an adjustment, GET lists them as
     * {patient_adjustments}; POST {feedback} keeps the programme feedback, GET answers the last one as
     * {mids_feedback}. Treatment plans travel over the sync protocol (mids/treatment_plans).
     */
    private void mids(HttpExchange ex, String method, String path, String body, Map<String, Object> store)
            throws IOException {
        boolean adjustments = path.endsWith("patient_adjustments");
        @SuppressWarnings("unchecked")
        List<JsonObject> kept = (List<JsonObject>) store.computeIfAbsent("mids:" + path, k -> new ArrayList<JsonObject>());
        JsonObject o = new JsonObject();
        if (method.equals("POST")) {
            JsonElement item = json(body).get(adjustments ? "patientAdjustment" : "feedback");
            if (item == null || !item.isJsonObject()) {
                send(ex, 422, error("body must hold " + (adjustments ? "patientAdjustment" : "feedback")));
                return;
            }
            kept.add(item.getAsJsonObject().deepCopy());
        } else if (adjustments) {
            o.add("patient_adjustments", gson.toJsonTree(kept));
        } else {
            o.add("mids_feedback", kept.isEmpty() ? null : kept.get(kept.size() - 1));
        }
        send(ex, 200, o);
    }

    /**
     * The device engine's analyzer: POST analyzer/upload/{connectionType}/{extractorName} keeps the
     * uploaded bytes' size under the X-Event-Id header with a new guid and time (a pump controller's log is read into its
     * pump and readings, podLog); GET analyzer/upload/{eventId} answers that {guid, lastSyncTimestamp}.
     */
    private void analyzerUpload(HttpExchange ex, String method, String path, String body, Map<String, Object> store, String email)
            throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> uploads = (Map<String, JsonObject>) store.computeIfAbsent("analyzer", k -> new HashMap<String, JsonObject>());
        String[] parts = path.split("/");
        String event = ex.getRequestHeaders().getFirst("X-Event-Id");
        if (method.equals("POST") && parts.length == 4 && event != null) {
            JsonObject upload = new JsonObject();
            upload.addProperty("guid", UUID.randomUUID().toString());
            upload.addProperty("lastSyncTimestamp", stamp());
            upload.addProperty("connectionType", parts[2]);
            upload.addProperty("extractorName", parts[3]);
            upload.addProperty("size", body.length());
            uploads.put(event, upload);
            if (parts[3].equals("InsuletOmnipod")) podLog(body.getBytes(StandardCharsets.ISO_8859_1), store, email);
            send(ex, 200, upload);
        } else if (method.equals("GET") && parts.length == 3 && uploads.containsKey(parts[2])) {
            JsonObject o = new JsonObject();
            for (String k : new String[] {"guid", "lastSyncTimestamp"}) o.add(k, uploads.get(parts[2]).get(k));
            send(ex, 200, o);
        } else {
            send(ex, 404, error("no upload at " + path));
        }
    }

    /**
     * The analyzer's reading of a pump controller's log (extractor InsuletOmnipod), in the form of the app's simulated pump
     * files (raw/mgdl_new): "IBF1", the serial number (12 bytes) and glucose unit (6 bytes, NUL-padded), a 16-bit count,
     * then per reading its time (32-bit seconds since 1970) and value (16-bit, mg/dL or mmol/L x 10), big-endian. The pump
     * (by serial number, as uploading) and its readings are kept for the app's pump sync.
     */
    private void podLog(byte[] log, Map<String, Object> store, String email) {
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(log);
        if (log.length < 24 || !new String(log, 0, 4, StandardCharsets.US_ASCII).equals("IBF1")) return;
        String serial = new String(log, 4, 12, StandardCharsets.US_ASCII).replace("\0", ""), now = iso(new Date());
        boolean mmol = new String(log, 16, 6, StandardCharsets.US_ASCII).startsWith("mmol");
        Map<String, JsonObject> pumps = records(store, "pumps");
        JsonObject pump = pumps.values().stream().filter(p -> serial.equals(str(p, "serialNumber"))).findFirst().orElse(null);
        if (pump == null) {
            pump = new JsonObject();
            pump.addProperty("guid", UUID.randomUUID().toString());
            pump.addProperty("brand", "Insulet");
            pump.addProperty("model", "Omnipod System");
            pump.addProperty("serialNumber", serial);
            pump.add("referenceDeviceId", pumpReference("Insulet", "INSULET_OMNIPOD"));
        }
        pump.addProperty("activelyUploaded", true);
        pump.addProperty("pumpTimestamp", now);
        pump.addProperty("lastSyncTimestamp", now);
        pump.addProperty("updatedAt", stamp());
        pumps.put(str(pump, "guid"), pump);
        Map<String, JsonObject> readings = records(store, "pumps/readings");
        for (int i = 0, n = in.getShort(22) & 0xFFFF; i < n && 24 + 6 * i + 6 <= log.length; i++) {
            long seconds = in.getInt(24 + 6 * i) & 0xFFFFFFFFL;
            int value = in.getShort(28 + 6 * i) & 0xFFFF;
            JsonObject r = new JsonObject();
            r.addProperty("guid", str(pump, "guid") + "-" + seconds); // a reading read again stays one
            r.addProperty("pumpGuid", str(pump, "guid"));
            r.addProperty("pumpTimestamp", iso(new Date(seconds * 1000)));
            r.addProperty("syncTimestamp", now);
            r.addProperty("value", mmol ? Math.round(value * 18.0182f * 10) : value * 100);
            r.addProperty("mealTag", "none");
            r.addProperty("type", "pump");
            r.addProperty("softDeleted", false);
            r.addProperty("updatedAt", stamp());
            readings.put(str(r, "guid"), r);
        }
        if (user(email) != null) user(email).getAsJsonObject("lastSyncTimestamps").addProperty("pump", now);
    }

    /** The id of a pump's reference device (devices.json): the one named, else the one pump of the brand; null when not one. */
    private static JsonElement pumpReference(String brand, String nameAndroid) {
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement e : dataFile("devices.json")) {
            JsonObject d = e.getAsJsonObject();
            if (nameAndroid != null ? str(d, "nameAndroid").equals(nameAndroid)
                : str(d, "brand").equalsIgnoreCase(brand) && str(d, "primaryType").equals("pump")) found.add(d.get("id"));
        }
        return found.size() == 1 ? found.get(0) : null;
    }

    /** partners/partner_consents: POST consent {consent, version, partner} keeps the choice per partner; GET list answers them. */
    private void partnerConsents(HttpExchange ex, String method, String path, String body, Map<String, Object> store)
            throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> consents = (Map<String, JsonObject>) store.computeIfAbsent("partner_consents", k -> new LinkedHashMap<String, JsonObject>());
        if (method.equals("POST") && path.endsWith("/consent")) {
            JsonObject b = json(body);
            String partner = str(b, "partner");
            JsonObject c = new JsonObject();
            c.addProperty("partner", partner);
            c.addProperty("cdnLocation", url() + consentPath(partner));
            c.add("version", b.get("version"));
            c.add("choice", b.get("consent"));
            c.addProperty("updatedAt", stamp());
            consents.put(partner, c);
            send(ex, 200, new JsonObject());
        } else if (method.equals("GET") && path.endsWith("/list")) {
            send(ex, 200, gson.toJsonTree(consents.values()));
        } else {
            send(ex, 404, error("nothing at " + path));
        }
    }

    /** The consent page's path for a partner, its name escaped as a URL path. */
    private static String consentPath(String partner) {
        try {
            return new java.net.URI(null, null, "/consents/" + partner, null).getRawPath();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * consents/{partner} (the consent screen's web page, which the web view loads without the app's
     * session): the consent's text, naming the partner and the version of its stored consent.
     */
    private void consentPage(HttpExchange ex, String partner) throws IOException {
        JsonObject consent = null;
        for (Map<String, Object> store : stores.values()) {
            Object consents = store.get("partner_consents");
            if (consents instanceof Map && ((Map<?, ?>) consents).containsKey(partner)) consent = (JsonObject) ((Map<?, ?>) consents).get(partner);
        }
        if (consent == null) {
            send(ex, 404, error("no consent stored for " + partner));
            return;
        }
        String name = str(consent, "partner"), version = str(consent, "version");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
            + "<h1>Sharing your data with " + name + "</h1>"
            + "<p>When you agree, your logbook data (readings, medications and devices) is shared with " + name
            + ". You can stop sharing at any time under Data sharing in your account.</p>"
            + "<p>Consent version " + version + "</p></body></html>";
        sendBytes(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The care team (provider site) a code names, from care_teams.json, or null. */
    private JsonObject careTeam(String code) {
        for (JsonElement e : careTeams) if (code.equals(str(e.getAsJsonObject(), "authCode"))) return e.getAsJsonObject().deepCopy();
        return null;
    }

    /**
     * The pump maker's cloud (partners/medtronic): POST link {carelinkName, carelinkPassword} links
     * the user's account there, unlink removes the link; both answer 200 with that cloud's own
     * status (201 linked, 204 unlinked), and the link is kept on the user (carelinkLinked,
     * carelinkUsername), which the user's next download carries. GET carelink_process: the server's
     * fetch of the linked account's data, finished at once (there is no maker's cloud to fetch from).
     */
    private void pumpCloudLink(HttpExchange ex, String path, String body, String email) throws IOException {
        JsonObject user = user(email), o = new JsonObject();
        boolean linked = user.has("carelinkLinked") && user.get("carelinkLinked").getAsBoolean();
        if (path.endsWith("carelink_process")) {
            o.addProperty("status", linked ? "finished" : "not_defined");
            send(ex, 200, o);
            return;
        }
        boolean link = path.endsWith("/link");
        user.addProperty("carelinkLinked", link);
        user.addProperty("carelinkUsername", link ? str(json(body), "carelinkName") : null);
        user.addProperty("updatedAt", stamp());
        o.addProperty("status", link ? 201 : 204);
        send(ex, 200, o);
    }

    /**
     * partners/medtronic/upload: a pump's history read through its link stick (snapshotFile, gzip and
     * base64, which the server's own decoder reads), with the pump's serial number and the last history
     * pages read. The upload is kept, and so is the pump (pumps, by serial number) with those pages as its
     * last indices, which the app downloads and asks the stick from on the next read (201).
     */
    private void pumpUpload(HttpExchange ex, String body, Map<String, Object> store, String email) throws IOException {
        JsonObject upload = json(body);
        store.put("doc:partners/medtronic/upload", upload);
        Map<String, JsonObject> pumps = records(store, "pumps");
        String serial = str(upload, "serialNumber"), now = iso(new Date());
        JsonObject pump = pumps.values().stream().filter(p -> serial.equals(str(p, "serialNumber"))).findFirst().orElse(null);
        if (pump == null) {
            pump = new JsonObject();
            pump.addProperty("guid", UUID.randomUUID().toString());
            pump.addProperty("brand", "medtronic");
            pump.addProperty("serialNumber", serial);
        }
        pump.add("lastHistoryIndex", upload.get("lastHistoryPageNumber"));
        pump.add("lastGlucoseHistoryIndex", upload.get("lastGlucoseHistoryPageNumber"));
        pump.addProperty("activelyUploaded", true);
        pump.addProperty("pumpTimestamp", now);
        pump.addProperty("lastSyncTimestamp", now);
        pump.addProperty("updatedAt", stamp());
        pumps.put(str(pump, "guid"), pump);
        user(email).getAsJsonObject("lastSyncTimestamps").addProperty("pump", now);
        send(ex, 201, new JsonObject());
    }

    /**
     * pro_connect: POST {code} joins the care team of the code (care_teams.json; 422 for an unknown code, 409 when already
     * joined), GET lists, DELETE leaves (204). Joining or leaving makes the account hypo-aware (the user's hypoEnabled)
     * while a site it shares with is hypo-enabled, as the server sets it.
     */
    private void proConnect(HttpExchange ex, String method, String path, String body, Map<String, Object> store, String email)
            throws IOException {
        Map<String, JsonObject> sites = records(store, "pro_connect");
        JsonObject o = new JsonObject();
        if (method.equals("GET")) {
            o.add("providerGroupSites", gson.toJsonTree(sites.values()));
        } else if (method.equals("DELETE")) {
            if (sites.remove(path.substring(path.lastIndexOf('/') + 1)) == null) {
                send(ex, 404, error("not connected"));
                return;
            }
        } else {
            String code = str(json(body), "code");
            if (code.isEmpty()) {
                send(ex, 422, error("code is required"));
                return;
            }
            if (sites.containsKey(code)) {
                send(ex, 409, error("already connected"));
                return;
            }
            JsonObject site = careTeam(code);
            if (site == null) {
                send(ex, 422, error("invalid code"));
                return;
            }
            sites.put(code, site);
            o.add("providerGroupSite", site);
        }
        if (!method.equals("GET")) {
            JsonObject user = user(email);
            user.addProperty("hypoEnabled", sites.values().stream().anyMatch(s -> s.get("hypoEnabled").getAsBoolean()));
            user.addProperty("updatedAt", stamp());
        }
        if (method.equals("DELETE")) ex.sendResponseHeaders(204, -1);
        else send(ex, 200, o);
    }

    // ---------------------------------------------------------------- other endpoints

    /**
     * Everything else: a body holding one array is a collection (its elements kept by guid, id or
     * code; later posts add or replace), any other body is a document kept at its path. GET answers
     * the collection under its name, the document, or one element of the parent collection;
     * DELETE of parent/id removes that element.
     */
    @SuppressWarnings("unchecked")
    private void documents(HttpExchange ex, String method, String path, String body, Map<String, Object> store)
            throws IOException {
        if (path.endsWith("/batch_update")) path = path.substring(0, path.length() - 13);
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        String last = path.substring(path.lastIndexOf('/') + 1);
        Object here = store.get("doc:" + path);
        Object up = store.get("doc:" + parent);
        if (method.equals("GET")) {
            if (here instanceof JsonElement) send(ex, 200, (JsonElement) here);
            else if (here instanceof Collection) send(ex, 200, ((Collection) here).toJson());
            else if (up instanceof Collection && ((Collection) up).items.containsKey(last)) send(ex, 200, ((Collection) up).items.get(last));
            else if (EMPTY.containsKey(path)) send(ex, 200, JsonParser.parseString(EMPTY.get(path)));
            else send(ex, 404, error("nothing stored at " + path));
            return;
        }
        if (method.equals("DELETE")) {
            if (up instanceof Collection && ((Collection) up).items.remove(last) != null || store.remove("doc:" + path) != null) {
                send(ex, 200, new JsonObject());
            } else {
                send(ex, 404, error("nothing stored at " + path));
            }
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && !type.contains("json")) {
            JsonObject o = new JsonObject();
            o.addProperty("contentType", type);
            o.addProperty("size", body.length());
            o.addProperty("guid", UUID.randomUUID().toString());
            store.put("doc:" + path, o);
            send(ex, 200, o);
            return;
        }
        JsonObject o = body.isEmpty() ? new JsonObject() : json(body);
        if (o.size() == 1 && o.entrySet().iterator().next().getValue().isJsonArray()) {
            Map.Entry<String, JsonElement> only = o.entrySet().iterator().next();
            Collection c = here instanceof Collection ? (Collection) here : new Collection(only.getKey());
            for (JsonElement e : only.getValue().getAsJsonArray()) c.put(e.getAsJsonObject().deepCopy());
            store.put("doc:" + path, c);
            send(ex, method.equals("POST") ? 201 : 200, c.toJson());
        } else if (up instanceof Collection && method.equals("PUT")) {
            JsonObject item = (o.size() == 1 && o.entrySet().iterator().next().getValue().isJsonObject())
                ? o.entrySet().iterator().next().getValue().getAsJsonObject().deepCopy() : o.deepCopy();
            item.addProperty("guid", last);
            ((Collection) up).put(item);
            send(ex, 200, item);
        } else if (method.equals("POST") && (here == null || here instanceof Collection) && o.size() == 1
                   && o.entrySet().iterator().next().getValue().isJsonObject()) {
            Map.Entry<String, JsonElement> only = o.entrySet().iterator().next();
            Collection c = here instanceof Collection ? (Collection) here : new Collection(only.getKey() + "s");
            JsonObject item = c.put(only.getValue().getAsJsonObject().deepCopy());
            store.put("doc:" + path, c);
            JsonObject answer = new JsonObject();
            answer.add(only.getKey(), item);
            send(ex, 201, answer);
        } else {
            store.put("doc:" + path, o);
            send(ex, 200, o);
        }
    }

    /** Items posted to one path, by guid (or id, or code). */
    private final class Collection {
        final String name;
        final Map<String, JsonObject> items = new LinkedHashMap<>();

        Collection(String name) {
            this.name = name;
        }

        JsonObject put(JsonObject item) {
            String key = str(item, "guid");
            if (key.isEmpty()) key = str(item, "id");
            if (key.isEmpty()) key = str(item, "code");
            if (key.isEmpty()) {
                key = UUID.randomUUID().toString();
                item.addProperty("guid", key);
            }
            item.addProperty("updatedAt", stamp());
            items.put(key, item);
            return item;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.add(name, gson.toJsonTree(items.values()));
            return o;
        }
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Date parseIso(String s) {
        if (s == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
