package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A small stand-in for the SDK's backend server, which can't be had here. Tests start it in-process
 * (JDK HttpServer on 127.0.0.1, a free port) and point the SDK's base URL at {@link #getBaseUrl()}.
 * It keeps users, applications, content, time triggers, rules and uploaded logs in memory; tests put
 * data in and read it back through the plain methods below.
 *
 * <p>Calls (B = base URL; "{id}" must be the caller's own user id):
 * <pre>
 * POST   B user                                  register (no credentials needed): User in, User with id out
 * DELETE B user                                  deletes the caller and its applications
 * PUT    B user/{id}/timezone                    keeps the X-Client-Timezone header
 * PUT    B user/{id}/interests                   keeps the profile's interests (a JSON array of names)
 * POST   B user/{id}/application                 Application in, UserApplication out; unknown apiKey: 10000
 * GET    B user/{id}/application                 UserApplication[]
 * POST   B user/{id}/content/search              place event in, content of its placeId out
 * POST   B user/{id}/content/search/timeevent    time event in, content of its organizationId out
 * POST   B user/{id}/content/search/contentattributes   all content
 * GET    B user/{id}/content/timetriggers        time triggers of the organizations the user has applications of
 * GET    B rules?platform=android                rules file + ETag header; 304 when the "ETag" request header matches
 * POST   B analytics/clientlogfile/?user_id={id} event log, plain or gzip
 * GET    B user/{id}/place/organization          places of the organizations the user has applications of
 * POST   B user/{id}/application/{appId}/placeevents   organization place events; another's application: 400
 * POST   B user/{id}/place                       private place in, with its new id out
 * PUT    B user/{id}/place/{placeId}             replaces a private place; DELETE removes it (unknown: 404)
 * GET    B user/{id}/place                       the user's private places
 * POST   B user/{id}/place/event                 a private place event
 * POST   B user/{id}/ppoi                        private points of interest (replace the user's)
 * </pre>
 * All but registration ask for Basic credentials (401 + WWW-Authenticate: Basic). Refusals are HTTP 400
 * with an ErrorResponse body {statusCode, errorMessage}.
 */
public class BackendServer {

    public static final int BAD_CREDENTIALS = 10000;

    /** Answers one call: a value is sent as JSON, null as an empty 200, a {@link Reply} as it is. */
    public interface Route {
        Object handle(Call call) throws IOException;
    }

    /** One request: path groups (group 1 of a "user/{id}" path is the id), query, headers, body. */
    public static final class Call {
        public final Matcher path;
        public final Map<String, String> query;
        public final HttpExchange exchange;
        public final byte[] body;
        public final ObjectNode user;

        Call(Matcher path, Map<String, String> query, HttpExchange exchange, byte[] body, ObjectNode user) {
            this.path = path;
            this.query = query;
            this.exchange = exchange;
            this.body = body;
            this.user = user;
        }

        public JsonNode json() throws IOException {
            return MAPPER.readTree(body);
        }

        public long userId() {
            return user.get("id").asLong();
        }
    }

    /** A response other than a JSON 200. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a route: answered as HTTP 400 with {statusCode, errorMessage}. */
    public static final class Refusal extends RuntimeException {
        final int statusCode;

        public Refusal(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String USER = "user/(\\d+)";

    private final HttpServer server;
    private final List<Object[]> routes = new CopyOnWriteArrayList<Object[]>();
    private long nextId = 1000;

    private final Map<Long, ObjectNode> users = new LinkedHashMap<Long, ObjectNode>();
    private final Map<Long, List<ObjectNode>> applications = new LinkedHashMap<Long, List<ObjectNode>>();
    private final Map<String, Long> organizationsByApiKey = new LinkedHashMap<String, Long>();
    private final Map<Long, List<JsonNode>> placeContent = new LinkedHashMap<Long, List<JsonNode>>();
    private final Map<Long, List<JsonNode>> timeContent = new LinkedHashMap<Long, List<JsonNode>>();
    private final Map<Long, List<JsonNode>> timeTriggers = new LinkedHashMap<Long, List<JsonNode>>();
    private final List<String> logs = new ArrayList<String>();
    private final Map<Long, List<JsonNode>> organizationPlaces = new LinkedHashMap<Long, List<JsonNode>>();
    private final Map<Long, Map<Long, JsonNode>> privatePlaces = new LinkedHashMap<Long, Map<Long, JsonNode>>();
    private final Map<String, List<JsonNode>> received = new LinkedHashMap<String, List<JsonNode>>();
    private String rules;
    private String rulesEtag;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);

        routeOpen("POST", "user", this::registerUser);
        route("DELETE", "user", call -> {
            synchronized (this) {
                users.remove(call.userId());
                applications.remove(call.userId());
            }
            return null;
        });
        route("PUT", USER + "/timezone", call -> {
            call.user.put("timeZone", call.exchange.getRequestHeaders().getFirst("X-Client-Timezone"));
            return null;
        });
        route("PUT", USER + "/interests", call -> {
            call.user.put("interests", call.json());
            return null;
        });
        route("POST", USER + "/application", this::registerApplication);
        route("GET", USER + "/application", call -> applicationsOf(call.userId()));
        route("POST", USER + "/content/search", call -> found(placeContent, call.json().path("placeId").asLong()));
        route("POST", USER + "/content/search/timeevent",
                call -> found(timeContent, call.json().path("organizationId").asLong()));
        route("POST", USER + "/content/search/contentattributes", call -> {
            synchronized (this) {
                ArrayNode all = MAPPER.createArrayNode();
                for (Map<Long, List<JsonNode>> content : List.of(placeContent, timeContent)) {
                    content.values().forEach(all::addAll);
                }
                return all;
            }
        });
        route("GET", USER + "/content/timetriggers", call -> {
            ArrayNode triggers = MAPPER.createArrayNode();
            for (ObjectNode application : applicationsOf(call.userId())) {
                triggers.addAll(found(timeTriggers, application.get("organizationId").asLong()));
            }
            return triggers;
        });
        route("GET", USER + "/place/organization", call -> {
            ArrayNode places = MAPPER.createArrayNode();
            for (ObjectNode application : applicationsOf(call.userId())) {
                places.addAll(found(organizationPlaces, application.get("organizationId").asLong()));
            }
            return places;
        });
        route("POST", USER + "/application/(\\d+)/placeevents", call -> {
            long applicationId = Long.parseLong(call.path.group(2));
            if (applicationsOf(call.userId()).stream().noneMatch(a -> a.get("applicationId").asLong() == applicationId)) {
                throw new Refusal(400, "not the caller's application: " + applicationId);
            }
            return receive(call, "placeevents", false);
        });
        route("POST", USER + "/place", call -> {
            synchronized (this) {
                ObjectNode place = (ObjectNode) call.json();
                place.put("id", nextId++);
                privatePlaces.computeIfAbsent(call.userId(), k -> new LinkedHashMap<Long, JsonNode>()).put(place.get("id").asLong(), place);
                return place;
            }
        });
        route("PUT", USER + "/place/(\\d+)", call -> {
            synchronized (this) {
                Map<Long, JsonNode> own = privatePlaces.getOrDefault(call.userId(), new LinkedHashMap<Long, JsonNode>());
                if (!own.containsKey(Long.parseLong(call.path.group(2)))) {
                    return new Reply(404, null, null);
                }
                own.put(Long.parseLong(call.path.group(2)), call.json());
                return null;
            }
        });
        route("DELETE", USER + "/place/(\\d+)", call -> {
            synchronized (this) {
                Map<Long, JsonNode> own = privatePlaces.getOrDefault(call.userId(), new LinkedHashMap<Long, JsonNode>());
                return own.remove(Long.parseLong(call.path.group(2))) == null ? new Reply(404, null, null) : null;
            }
        });
        route("GET", USER + "/place", call -> getPrivatePlaces(call.userId()));
        route("POST", USER + "/place/event", call -> receive(call, "place/event", false));
        route("POST", USER + "/ppoi", call -> receive(call, "ppoi", true));
        route("GET", "rules", this::rules);
        route("POST", "analytics/clientlogfile/", call -> {
            if (!String.valueOf(call.userId()).equals(call.query.get("user_id"))) {
                throw new Refusal(400, "user_id is not the caller's");
            }
            synchronized (this) {
                logs.add(new String(call.body, StandardCharsets.UTF_8));
            }
            return null;
        });
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends in "/", as the SDK's base URL setting must. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a call that needs Basic credentials; pathRegex is matched against the path after the base URL. */
    private void route(String method, String pathRegex, Route route) {
        routes.add(new Object[] {method, Pattern.compile(pathRegex), route, true});
    }

    private void routeOpen(String method, String pathRegex, Route route) {
        routes.add(new Object[] {method, Pattern.compile(pathRegex), route, false});
    }

    // ---- data for tests

    /** Applications registering with this apiKey belong to the organization; other keys are refused (10000). */
    public synchronized void addOrganization(long organizationId, String apiKey) {
        organizationsByApiKey.put(apiKey, organizationId);
    }

    public synchronized void addPlaceContent(long placeId, Object contentDescriptor) {
        placeContent.computeIfAbsent(placeId, k -> new ArrayList<JsonNode>()).add(MAPPER.valueToTree(contentDescriptor));
    }

    public synchronized void addTimeContent(long organizationId, Object contentDescriptor) {
        timeContent.computeIfAbsent(organizationId, k -> new ArrayList<JsonNode>()).add(MAPPER.valueToTree(contentDescriptor));
    }

    public synchronized void addTimeTrigger(long organizationId, Object contentTimeTrigger) {
        timeTriggers.computeIfAbsent(organizationId, k -> new ArrayList<JsonNode>()).add(MAPPER.valueToTree(contentTimeTrigger));
    }

    public synchronized void addOrganizationPlace(long organizationId, Object organizationPlace) {
        organizationPlaces.computeIfAbsent(organizationId, k -> new ArrayList<JsonNode>()).add(MAPPER.valueToTree(organizationPlace));
    }

    public synchronized List<JsonNode> getPrivatePlaces(long userId) {
        return new ArrayList<JsonNode>(privatePlaces.getOrDefault(userId, Map.of()).values());
    }

    /** What the user posted to "placeevents", "place/event" or "ppoi", in order. */
    public synchronized List<JsonNode> getReceived(long userId, String kind) {
        return new ArrayList<JsonNode>(received.getOrDefault(userId + " " + kind, List.of()));
    }

    public synchronized void setRules(String rulesFile, String etag) {
        rules = rulesFile;
        rulesEtag = etag;
    }

    /** The users as the server keeps them: id, email, password, role, timeZone, interests. */
    public synchronized List<ObjectNode> getUsers() {
        return new ArrayList<ObjectNode>(users.values());
    }

    public synchronized List<ObjectNode> getApplications(long userId) {
        return applicationsOf(userId);
    }

    /** The events of all uploaded logs, one JSON object a line. */
    public synchronized List<JsonNode> getEvents() throws IOException {
        List<JsonNode> events = new ArrayList<JsonNode>();
        for (String log : logs) {
            for (String line : log.split("\n")) {
                if (!line.trim().isEmpty()) {
                    events.add(MAPPER.readTree(line));
                }
            }
        }
        return events;
    }

    // ---- calls

    private synchronized Object registerUser(Call call) throws IOException {
        JsonNode sent = call.json();
        String email = sent.path("email").asText();
        if (email.isEmpty() || sent.path("password").asText().isEmpty()) {
            throw new Refusal(400, "email and password are required");
        }
        for (ObjectNode user : users.values()) {
            if (user.get("email").asText().equals(email)) {
                throw new Refusal(400, "user exists: " + email);
            }
        }
        ObjectNode user = MAPPER.createObjectNode();
        user.put("id", nextId++);
        user.put("email", email);
        user.put("password", sent.path("password").asText());
        user.put("role", sent.path("role").asText());
        users.put(user.get("id").asLong(), user);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("id", user.get("id").asLong());
        answer.put("email", email);
        answer.put("role", user.get("role").asText());
        return answer;
    }

    private synchronized Object registerApplication(Call call) throws IOException {
        JsonNode sent = call.json();
        Long organizationId = organizationsByApiKey.get(sent.path("apiKey").asText());
        if (organizationId == null) {
            throw new Refusal(BAD_CREDENTIALS, "Bad credentials");
        }
        List<ObjectNode> own = applications.computeIfAbsent(call.userId(), k -> new ArrayList<ObjectNode>());
        own.removeIf(a -> a.get("organizationId").asLong() == organizationId);
        ObjectNode application = MAPPER.createObjectNode();
        application.put("applicationId", nextId++);
        application.put("organizationId", organizationId);
        application.put("subscriptionPermission", true);
        application.put("locationPermission", true);
        application.put("profilePermission", true);
        application.put("valid", true);
        own.add(application);
        return application;
    }

    private synchronized List<ObjectNode> applicationsOf(long userId) {
        return new ArrayList<ObjectNode>(applications.getOrDefault(userId, List.of()));
    }

    private synchronized ArrayNode found(Map<Long, List<JsonNode>> store, long key) {
        ArrayNode found = MAPPER.createArrayNode();
        found.addAll(store.getOrDefault(key, List.of()));
        return found;
    }

    private synchronized Object receive(Call call, String kind, boolean replace) throws IOException {
        List<JsonNode> kept = received.computeIfAbsent(call.userId() + " " + kind, k -> new ArrayList<JsonNode>());
        if (replace) {
            kept.clear();
        }
        kept.add(call.json());
        return null;
    }

    private synchronized Object rules(Call call) {
        if (rules == null) {
            return new Reply(404, null, null);
        }
        if (rulesEtag.equals(call.exchange.getRequestHeaders().getFirst("ETag"))) {
            return new Reply(304, null, null);
        }
        return new Reply(200, "application/octet-stream", rules.getBytes(StandardCharsets.UTF_8))
                .header("ETag", rulesEtag);
    }

    // ---- plumbing

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readBody(exchange);
            for (Object[] r : routes) {
                Matcher matcher = ((Pattern) r[1]).matcher(path);
                if (!r[0].equals(exchange.getRequestMethod()) || !matcher.matches()) {
                    continue;
                }
                ObjectNode user = null;
                if ((Boolean) r[3]) {
                    user = authenticate(exchange);
                    if (user == null) {
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"faar\"");
                        send(exchange, new Reply(401, null, null));
                        return;
                    }
                    if (path.startsWith("user/") && !matcher.group(1).equals(user.get("id").asText())) {
                        send(exchange, new Reply(403, null, null));
                        return;
                    }
                }
                answer(exchange, (Route) r[2], new Call(matcher, parseQuery(query), exchange, body, user));
                return;
            }
            send(exchange, new Reply(404, null, null));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Route route, Call call) throws IOException {
        Object result;
        try {
            result = route.handle(call);
        } catch (Refusal e) {
            result = error(e.statusCode, e.getMessage());
        } catch (IOException e) {
            result = error(400, "unreadable request: " + e.getMessage());
        } catch (RuntimeException e) {
            send(exchange, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
            return;
        }
        if (result == null) {
            send(exchange, new Reply(200, null, null));
        } else if (result instanceof Reply) {
            send(exchange, (Reply) result);
        } else {
            send(exchange, new Reply(200, "application/json", MAPPER.writeValueAsBytes(result)));
        }
    }

    private static Reply error(int statusCode, String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("statusCode", statusCode);
        body.put("errorMessage", message);
        return new Reply(400, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private synchronized ObjectNode authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        for (ObjectNode user : users.values()) {
            if (user.get("email").asText().equals(credentials[0]) && credentials.length == 2
                    && user.get("password").asText().equals(credentials[1])) {
                return user;
            }
        }
        return null;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (!"gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return raw;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], kv.length == 2 ? kv[1] : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        boolean empty = reply.body == null || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            exchange.getResponseBody().write(reply.body);
        }
    }
}
