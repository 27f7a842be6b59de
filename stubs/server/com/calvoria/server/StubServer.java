/*
 * Stand-in for the app's server (the backend behind the api_url setting). It answers POST
 * /operation per the wire protocol of shared/DESIGN.md from its data file (stubs/server/data.json)
 * and serves the placeholder images of stubs/server/img under GET /img/<name>.
 */
package com.calvoria.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: {@code java com.calvoria.server.StubServer [port (8088)] [data file (stubs/server/data.json)]};
 * in-process: {@link #start(int, String)}, {@link #stop()}, {@link #contacts()}, {@link #tokens()}.
 */
public final class StubServer {
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The paged sections: the answer key and the fields a list row carries. */
    private static final Map<String, Section> SECTIONS = new LinkedHashMap<>();
    /** The sections search goes through, with the IntentData type that opens one of their items. */
    private static final Map<String, Integer> SEARCHED = new LinkedHashMap<>();

    static {
        SECTIONS.put("team", new Section("members", "memberName", "memberDesignation", "memberImage"));
        SECTIONS.put("testimonials", new Section("projects", "id", "delegateName", "delegateDesignation", "delegateImg", "comment", "referenceUrl"));
        SECTIONS.put("clients", new Section("projects", "id", "clientName", "delegateName", "countryName", "imageUrl", "referenceUrl"));
        SECTIONS.put("portfolio", new Section("projects", "id", "title", "imageUrl", "tagList"));
        SECTIONS.put("blog", new Section("items", "id", "title", "desc", "date", "category", "imageUrl"));
        SECTIONS.put("news", new Section("items", "id", "title", "desc", "date", "category", "imageUrl"));
        SECTIONS.put("products", new Section("items", "id", "title", "desc", "price", "imageUrl", "url", "buttons"));
        SECTIONS.put("services", new Section("items", "id", "title", "desc", "imageUrl"));
        SEARCHED.put("services", 10);
        SEARCHED.put("products", 11);
        SEARCHED.put("portfolio", 13);
        SEARCHED.put("blog", 15);
        SEARCHED.put("news", 17);
    }

    private static final List<Contact> CONTACTS = new CopyOnWriteArrayList<>();
    private static final List<Token> TOKENS = new CopyOnWriteArrayList<>();
    private static HttpServer running;

    private final JsonObject data;
    private final File imgDir;

    /** A contact form message the server was sent. */
    public static final class Contact {
        public final String lang, name, email, phone, message;

        Contact(String lang, String name, String email, String phone, String message) {
            this.lang = lang;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.message = message;
        }

        @Override
        public String toString() {
            return "contact [" + lang + "] " + name + " <" + email + "> " + phone + ": " + message;
        }
    }

    /** A push token the server was sent, with the token it replaces (may be null). */
    public static final class Token {
        public final String lang, token, oldToken;

        Token(String lang, String token, String oldToken) {
            this.lang = lang;
            this.token = token;
            this.oldToken = oldToken;
        }

        @Override
        public String toString() {
            return "token [" + lang + "] " + token + " (old: " + oldToken + ")";
        }
    }

    private static final class Section {
        final String key;
        final String[] fields;

        Section(String key, String... fields) {
            this.key = key;
            this.fields = fields;
        }
    }

    private StubServer(JsonObject data, File imgDir) {
        this.data = data;
        this.imgDir = imgDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        start(port, dataFile);
        System.out.println("StubServer: listening on http://127.0.0.1:" + port + "/ with " + dataFile);
    }

    /**
     * Loads the data file (images are served from the img folder beside it) and starts serving on
     * 127.0.0.1:port. Clears what earlier runs received.
     */
    public static synchronized HttpServer start(int port, String dataFile) throws IOException {
        File file = new File(dataFile);
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        final StubServer stub = new StubServer(data, new File(file.getAbsoluteFile().getParentFile(), "img"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/operation", stub::handleOperation);
        server.createContext("/img/", stub::handleImage);
        server.start();
        CONTACTS.clear();
        TOKENS.clear();
        running = server;
        return server;
    }

    /** Stops the server start() started, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.stop(0);
            running = null;
        }
    }

    /** The contact messages received since start, oldest first. */
    public static List<Contact> contacts() {
        return Collections.unmodifiableList(new ArrayList<>(CONTACTS));
    }

    /** The tokens received since start, oldest first. */
    public static List<Token> tokens() {
        return Collections.unmodifiableList(new ArrayList<>(TOKENS));
    }

    private void handleOperation(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = failure("POST a request to /operation");
        } else {
            try {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JsonElement request = new JsonParser().parse(body);
                answer = request.isJsonObject() ? answer(request.getAsJsonObject()) : failure("The request is not a JSON object");
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                answer = failure("Bad request: " + e.getMessage());
            }
        }
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        File file = new File(imgDir, name);
        if (name.matches("[a-z0-9_]+\\.png") && file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", ("No image " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Computes the answer to one request. */
    JsonObject answer(JsonObject request) {
        String operation = string(request, "operation");
        String parent = string(request, "parent");
        JsonObject user = object(request, "user");
        JsonObject misc = object(request, "misc");
        String lang = string(user, "lang");
        if (lang == null || lang.isEmpty()) {
            lang = "en";
        }
        JsonObject content = object(object(data, "content"), lang);
        if (content == null) {
            return failure("Unknown language: " + lang);
        }
        if ("getOp".equals(operation)) {
            return getOp(parent, string(request, "subType"), content, misc);
        }
        if ("sendOp".equals(operation)) {
            return sendOp(parent, lang, user, misc);
        }
        return failure("Unknown operation: " + operation);
    }

    private JsonObject getOp(String parent, String subType, JsonObject content, JsonObject misc) {
        JsonObject answer = success();
        if ("update".equals(parent)) {
            JsonArray config = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : object(data, "config").entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("key", entry.getKey());
                row.add("value", entry.getValue());
                config.add(row);
            }
            answer.add("config", config);
            answer.add("menu", content.get("menu"));
            answer.add("languages", data.get("languages"));
            return answer;
        }
        if ("home".equals(parent)) {
            answer.add("projects", content.get("home"));
            return answer;
        }
        if ("about".equals(parent)) {
            answer.add("aboutData", content.get("about"));
            return answer;
        }
        if ("social".equals(parent)) {
            answer.add("social", content.get("social"));
            return answer;
        }
        if ("search".equals(parent)) {
            JsonArray found = new JsonArray();
            String query = string(misc, "searchq");
            for (Map.Entry<String, Integer> section : SEARCHED.entrySet()) {
                for (JsonElement element : content.getAsJsonArray(section.getKey())) {
                    JsonObject record = element.getAsJsonObject();
                    if (matches(record, query)) {
                        JsonObject intentData = new JsonObject();
                        intentData.addProperty("title", string(record, "title"));
                        intentData.addProperty("type", section.getValue());
                        intentData.addProperty("itemId", record.get("id").getAsInt());
                        JsonObject row = new JsonObject();
                        row.addProperty("title", string(record, "title"));
                        row.addProperty("body", string(record, "desc"));
                        row.add("intentData", intentData);
                        found.add(row);
                    }
                }
            }
            answer.add("searchData", page(found, misc));
            return answer;
        }
        Section section = SECTIONS.get(parent);
        if (section == null) {
            return failure("Unknown parent: " + parent);
        }
        JsonArray records = content.getAsJsonArray(parent);
        JsonArray categories = object(content, "categories").getAsJsonArray(parent);
        if (subType == null || subType.isEmpty() || "get".equals(subType)) {
            int catid = number(misc, "catid");
            if (catid != 0 && category(categories, catid) == null) {
                return failure("Unknown category " + catid + " of " + parent);
            }
            String query = string(misc, "searchq");
            JsonArray rows = new JsonArray();
            for (JsonElement element : records) {
                JsonObject record = element.getAsJsonObject();
                if ((catid == 0 || number(record, "catid") == catid) && matches(record, query)) {
                    JsonObject row = new JsonObject();
                    for (String field : section.fields) {
                        JsonElement value = "category".equals(field) ? categoryTitle(categories, record) : record.get(field);
                        if (value != null) {
                            row.add(field, value);
                        }
                    }
                    rows.add(row);
                }
            }
            answer.add(section.key, page(rows, misc));
            return answer;
        }
        if ("fab".equals(subType)) {
            if (categories == null) {
                return failure(parent + " has no categories");
            }
            answer.add("fab", categories);
            return answer;
        }
        if ("single".equals(subType)) {
            int id = number(misc, "item_id");
            for (JsonElement element : records) {
                JsonObject record = element.getAsJsonObject();
                if (number(record, "id") == id) {
                    JsonObject item = new JsonObject();
                    for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
                        if (!"catid".equals(entry.getKey())) {
                            item.add(entry.getKey(), entry.getValue());
                        }
                    }
                    JsonElement category = categoryTitle(categories, record);
                    if (category != null) {
                        item.add("category", category);
                    }
                    item.addProperty("shareUrl", string(object(data, "config"), "app_web") + "/" + parent + "/" + id);
                    answer.add("item", item);
                    return answer;
                }
            }
            return failure("No " + parent + " item with id " + id);
        }
        return failure("Unknown subType " + subType + " of " + parent);
    }

    private JsonObject sendOp(String parent, String lang, JsonObject user, JsonObject misc) {
        if ("contact".equals(parent)) {
            String name = trimmed(misc, "name");
            String email = trimmed(misc, "email");
            String message = trimmed(misc, "message");
            if (name.isEmpty() || email.isEmpty() || message.isEmpty()) {
                return failure("Name, email and message are required");
            }
            Contact contact = new Contact(lang, name, email, trimmed(misc, "phone"), message);
            CONTACTS.add(contact);
            System.out.println("StubServer: " + contact);
            JsonObject answer = success();
            answer.addProperty("message", "Message received");
            return answer;
        }
        if ("token".equals(parent)) {
            String token = trimmed(user, "token");
            if (token.isEmpty()) {
                return failure("No token");
            }
            Token received = new Token(lang, token, string(misc, "message"));
            TOKENS.add(received);
            System.out.println("StubServer: " + received);
            return success();
        }
        return failure("Unknown parent: " + parent);
    }

    /** True when query is empty or found (ignoring case) in the record's title, desc or body. */
    private static boolean matches(JsonObject record, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{"title", "desc", "body"}) {
            String text = string(record, field);
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    /** Page misc.page (1-based, 1 when missing) of PAGE_SIZE rows. */
    private static JsonArray page(JsonArray rows, JsonObject misc) {
        int page = Math.max(1, number(misc, "page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    private static JsonObject category(JsonArray categories, int id) {
        if (categories != null) {
            for (JsonElement element : categories) {
                if (number(element.getAsJsonObject(), "id") == id) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonElement categoryTitle(JsonArray categories, JsonObject record) {
        JsonObject category = category(categories, number(record, "catid"));
        return category == null ? null : category.get("title");
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "success");
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "failure");
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String trimmed(JsonObject parent, String key) {
        String value = string(parent, key);
        return value == null ? "" : value.trim();
    }

    private static int number(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : 0;
    }
}
