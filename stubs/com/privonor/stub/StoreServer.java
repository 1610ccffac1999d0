/*
 * A small in-memory stand-in for the store server store.privonor.com, used by the tests and the example.
 * The checkout is a billing service and is not rebuilt here, so nothing in this server makes a priced
 * order paid: a test does that itself through order(), grant() and addEvent().
 */
package com.privonor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
    private static final Pattern PROJECT_PATH = Pattern.compile("/api/v2/project/\\d+/(.*)");

    /** An order; a test may change its fields to play the billing service. */
    public static final class Order {
        public volatile long id;
        public volatile String user;
        public volatile String sku;
        public volatile String status;
        public volatile Long invoiceId;

        Order(long id, String user, String sku, String status) {
            this.id = id;
            this.user = user;
            this.sku = sku;
            this.status = status;
        }
    }

    private static final class User {
        final Map<String, Long> inventory = new LinkedHashMap<>();
        final Map<String, Long> balance = new LinkedHashMap<>();
        final List<JSONObject> events = new ArrayList<>();
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<String> requestPaths = new ArrayList<>();
    private long nextOrderId = 1;
    private long nextEventId = 1;
    private final HttpServer server;
    private final ExecutorService executor;

    private StoreServer() throws IOException, JSONException {
        JSONArray items = new JSONArray(Files.readString(Path.of("stubs/catalog.json")));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            catalog.put(item.getString("sku"), item);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "store-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts; all its threads are daemons. */
    public static StoreServer start() {
        try {
            StoreServer store = new StoreServer();
            // The HTTP dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(store.server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException | InterruptedException e) {
            throw new IllegalStateException("cannot start the store stub", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The order with this id, or null. */
    public synchronized Order order(long orderId) {
        return orders.get(orderId);
    }

    /** Grants an item as a paid order does: goods to the inventory, currency to the balance, bundles by content. */
    public synchronized void grant(String user, String sku, long quantity) {
        JSONObject item = catalog.get(sku);
        if (item == null) {
            throw new IllegalArgumentException("unknown sku " + sku);
        }
        User state = state(user);
        switch (item.optString("type")) {
            case "virtual_good" -> state.inventory.merge(sku, quantity, Long::sum);
            case "virtual_currency" -> state.balance.merge(sku, quantity, Long::sum);
            case "bundle" -> {
                JSONArray content = item.optJSONArray("content");
                for (int i = 0; content != null && i < content.length(); i++) {
                    JSONObject part = content.optJSONObject(i);
                    grant(user, part.optString("sku"), part.optLong("quantity", 1) * quantity);
                }
            }
            default -> throw new IllegalArgumentException("cannot grant " + item.optString("type") + " " + sku);
        }
    }

    /** Appends an event for the user, giving it the next id and the current date where missing. */
    public synchronized JSONObject addEvent(String user, JSONObject event) {
        try {
            if (!event.has("id")) {
                event.put("id", nextEventId++);
            }
            if (!event.has("date")) {
                event.put("date", System.currentTimeMillis());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        state(user).events.add(event);
        return event;
    }

    /** How many requests reached paths ending with pathSuffix. */
    public synchronized int requestCount(String pathSuffix) {
        return (int) requestPaths.stream().filter(requestPath -> requestPath.endsWith(pathSuffix)).count();
    }

    private User state(String user) {
        return users.computeIfAbsent(user, key -> new User());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requestPaths.add(path);
                answer = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization"), body).toString();
            }
        } catch (Exception e) {
            code = e instanceof HttpError httpError ? httpError.code : 500;
            String message = e instanceof HttpError ? e.getMessage() : e.toString();
            answer = "{\"errorCode\":" + code + ",\"errorMessage\":" + JSONObject.quote(message) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, List<String>> query, String auth, String body)
            throws JSONException {
        Matcher matcher = PROJECT_PATH.matcher(path);
        String resource = matcher.matches() ? matcher.group(1) : "";
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && (resource.equals("items/virtual_items") || resource.equals("items/sellable_items"))) {
            return items(query, resource.endsWith("sellable_items"));
        } else if (post && resource.startsWith("payment/item/") && resource.length() > "payment/item/".length()) {
            return pay(sub(auth), resource.substring("payment/item/".length()));
        } else if (get && resource.matches("order/[^/]+")) {
            String user = sub(auth);
            Order order = orders.get(number(resource.substring("order/".length())));
            if (order == null || !order.user.equals(user)) {
                throw new HttpError(404, "order not found");
            }
            return obj("order_id", order.id, "sku", order.sku, "status", order.status, "invoice_id", order.invoiceId);
        } else if (get && resource.equals("user/inventory/items")) {
            return inventory(state(sub(auth)), query);
        } else if (get && resource.equals("user/virtual_currency/balance")) {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Long> entry : state(sub(auth)).balance.entrySet()) {
                items.put(obj("sku", entry.getKey(), "amount", entry.getValue()));
            }
            return obj("items", items);
        } else if (post && resource.equals("user/inventory/item/consume")) {
            return consume(state(sub(auth)), body);
        } else if (get && resource.equals("events")) {
            return obj("events", new JSONArray(state(sub(auth)).events));
        } else if (post && resource.matches("events/[^/]+/consume")) {
            User state = state(sub(auth));
            Long id = number(resource.substring("events/".length(), resource.length() - "/consume".length()));
            if (id == null || !state.events.removeIf(event -> event.optLong("id", -1) == id)) {
                throw new HttpError(404, "event not found");
            }
            return new JSONObject();
        }
        throw new HttpError(404, "no such endpoint: " + method + " " + path);
    }

    private JSONObject items(Map<String, List<String>> query, boolean sellableOnly) throws JSONException {
        List<String> skus = query.get("sku");
        List<String> groups = query.get("group");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : catalog.values()) {
            if ((sellableOnly && !item.has("price")) || (skus != null && !skus.contains(item.getString("sku")))) {
                continue;
            }
            boolean inGroup = groups == null;
            JSONArray itemGroups = item.optJSONArray("groups");
            for (int i = 0; !inGroup && itemGroups != null && i < itemGroups.length(); i++) {
                inGroup = groups.contains(itemGroups.optString(i));
            }
            if (inGroup) {
                found.add(item);
            }
        }
        int limit = intParam(query, "limit", 50);
        int offset = intParam(query, "offset", 0);
        String locale = first(query, "locale");
        String country = first(query, "country");
        String lang = "en";
        for (JSONObject item : catalog.values()) {
            JSONObject names = item.optJSONObject("name");
            if (locale != null && names != null && names.has(locale)) {
                lang = locale;
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < (long) offset + limit; i++) {
            JSONObject item = found.get(i);
            JSONObject names = item.optJSONObject("name");
            String name = names == null ? null : names.optString(lang, names.optString("en"));
            page.put(obj("sku", item.getString("sku"), "type", item.optString("type"),
                    "virtual_item_type", item.opt("virtual_item_type"), "groups", item.opt("groups"),
                    "name", name, "price", item.opt("price"), "content", item.opt("content")));
        }
        JSONObject answer = obj("items", page, "has_more", (long) offset + limit < found.size());
        if (locale != null || country != null) {
            answer.put("geo_locale", lang + (country != null ? "-" + country : ""));
        }
        return answer;
    }

    private JSONObject pay(String user, String sku) throws JSONException {
        JSONObject item = catalog.get(sku);
        if (item == null || !item.has("price")) {
            throw new HttpError(404, "unknown or unsellable sku " + sku);
        }
        Order order = new Order(nextOrderId++, user, sku, "new");
        orders.put(order.id, order);
        if (item.getJSONObject("price").optDouble("amount", -1) == 0) {
            order.status = "done";
            grant(user, sku, 1);
            addEvent(user, obj("type", "order_paid", "order_id", order.id,
                    "items", new JSONArray().put(obj("sku", sku, "quantity", 1))));
        }
        return obj("order_id", order.id, "token", UUID.randomUUID().toString().replace("-", ""));
    }

    private JSONObject inventory(User state, Map<String, List<String>> query) throws JSONException {
        int limit = intParam(query, "limit", 50);
        int offset = intParam(query, "offset", 0);
        JSONArray items = new JSONArray();
        int index = 0;
        for (Map.Entry<String, Long> entry : state.inventory.entrySet()) {
            if (entry.getValue() > 0 && index++ >= offset && items.length() < limit) {
                items.put(obj("sku", entry.getKey(), "type", "virtual_good",
                        "virtual_item_type", catalog.get(entry.getKey()).opt("virtual_item_type"), "quantity", entry.getValue()));
            }
        }
        return obj("items", items);
    }

    /** Debits the balance for a virtual currency SKU, the inventory for any other. */
    private JSONObject consume(User state, String body) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new HttpError(400, "body is not a JSON object");
        }
        String sku = request.optString("sku");
        long quantity = request.optLong("quantity", 1);
        JSONObject item = catalog.get(sku);
        Map<String, Long> holdings = item != null && item.optString("type").equals("virtual_currency")
                ? state.balance : state.inventory;
        long owned = holdings.getOrDefault(sku, 0L);
        if (quantity <= 0 || owned < quantity) {
            throw new HttpError(422, "cannot consume " + quantity + " of " + sku + ", owned " + owned);
        }
        holdings.put(sku, owned - quantity);
        return new JSONObject();
    }

    /** The sub claim of the Bearer JWT (not verified); 401 without one. */
    private static String sub(String auth) {
        if (auth != null && auth.startsWith("Bearer ")) {
            try {
                String[] parts = auth.substring("Bearer ".length()).trim().split("\\.");
                byte[] payload = Base64.getUrlDecoder().decode(parts[1].replace("=", ""));
                String sub = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("sub");
                if (!sub.isEmpty()) {
                    return sub;
                }
            } catch (RuntimeException | JSONException e) {
                // not a readable JWT: 401 below
            }
        }
        throw new HttpError(401, "missing or invalid token");
    }

    private static Long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty() && !value.isEmpty()) {
                query.computeIfAbsent(key, name -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static int intParam(Map<String, List<String>> query, String name, int fallback) {
        String value = first(query, name);
        Long number = value == null ? Long.valueOf(fallback) : number(value);
        if (number == null || number < 0 || number > Integer.MAX_VALUE) {
            throw new HttpError(400, "bad " + name + ": " + value);
        }
        return number.intValue();
    }

    /** A JSON object from name/value pairs; a null value leaves the name out. */
    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
