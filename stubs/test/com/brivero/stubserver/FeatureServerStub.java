// Stand-in for the organisation's servers, written for this project and compiled for tests only:
// ArcGIS-style FeatureServer layers (feature layers, online tracks, the shared-map sync server)
// and XYZ tile servers. One HTTPS server on 127.0.0.1 with a certificate made at start; the
// layers are held in memory and the tiles are read from a folder.
package com.brivero.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A test starts it with {@link #start(File)}, which also makes the JVM trust its certificate
 * (javax.net.ssl.trustStore), then points the config's URLs at {@link #url(String)}:
 * <ul>
 * <li>{@code layer("org/FeatureServer/0/", "OBJECTID")} serves {@code query}, {@code addFeatures},
 * {@code updateFeatures}, {@code deleteFeatures}, {@code <oid>/addAttachment},
 * {@code <oid>/attachments} and {@code <oid>/attachments/<id>} under that path, and the service
 * root ({@code org/FeatureServer/query}) answers {@code layerDefs};</li>
 * <li>{@code tiles("tiles/", folder)} serves the files of the folder under that path.</li>
 * </ul>
 * With a token or authorization accepted, a request without one of them gets an error answer.
 */
public final class FeatureServerStub {

    private static final String PASSWORD = "stubpass";
    private static final Pattern CLAUSE = Pattern.compile("^\\s*([\\w.]+)\\s*(<=|>=|<>|!=|=|<|>)\\s*(.+?)\\s*$");
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?$");

    private final HttpsServer _server;
    private final Map<String, Layer> _layers = new ConcurrentHashMap<>();
    private final Map<String, File> _tiles = new ConcurrentHashMap<>();
    private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> _authorizations = ConcurrentHashMap.newKeySet();
    private volatile boolean _secured;
    /** Every request (method, path and query) once answered, in order, for tests that follow what the app asked */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private FeatureServerStub(HttpsServer server) {
        _server = server;
    }

    /**
     * Makes a self-signed certificate for 127.0.0.1 in the folder (with the JDK's keytool), trusts
     * it through javax.net.ssl.trustStore and starts listening on a free loopback port.
     */
    public static FeatureServerStub start(File folder) throws Exception {
        folder.mkdirs();
        File keys = new File(folder, "stub-keys.p12");
        if (!keys.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stub", keyStore.getCertificate("stub"));
        File trust = new File(folder, "stub-trust.p12");
        try (OutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        FeatureServerStub stub = new FeatureServerStub(server);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return stub;
    }

    public void stop() {
        _server.stop(0);
    }

    /** https://127.0.0.1:port/ followed by the path */
    public String url(String path) {
        return "https://127.0.0.1:" + _server.getAddress().getPort() + "/" + path;
    }

    /** The layer served at the path (ending in /), made empty on first use */
    public Layer layer(String path, String objectIdField) {
        return _layers.computeIfAbsent("/" + path, p -> new Layer(objectIdField));
    }

    public void tiles(String path, File folder) {
        _tiles.put("/" + path, folder);
    }

    /** Once called, requests must carry this token (or another accepted credential) */
    public void acceptToken(String token) {
        _tokens.add(token);
        _secured = true;
    }

    /** Revokes a token: requests carrying it get an error answer from now on */
    public void refuseToken(String token) {
        _tokens.remove(token);
    }

    /** Once called, requests must carry this Authorization header (or another accepted credential) */
    public void acceptAuthorization(String authorization) {
        _authorizations.add(authorization);
        _secured = true;
    }

    /** One FeatureServer layer: features as ArcGIS JSON ({attributes, geometry}), by object id. */
    public static final class Layer {
        public final String objectIdField;
        private final Map<Long, JsonObject> _features = new LinkedHashMap<>();
        private final Map<Long, List<Attachment>> _attachments = new HashMap<>();
        private String _editDateField;
        private long _nextId = 1;
        private long _nextAttachmentId = 1;

        Layer(String objectIdField) {
            this.objectIdField = objectIdField;
        }

        /** A field the server stamps with the time (ms) of every add and update, as editor tracking does */
        public Layer editDateField(String field) {
            _editDateField = field;
            return this;
        }

        /** Adds a feature as addFeatures does and returns its object id */
        public synchronized long add(JsonObject feature) {
            long id = _nextId++;
            JsonObject copy = feature.deepCopy();
            if (!copy.has("attributes")) {
                copy.add("attributes", new JsonObject());
            }
            copy.getAsJsonObject("attributes").addProperty(objectIdField, id);
            stamp(copy);
            _features.put(id, copy);
            return id;
        }

        /** Merges the attributes and replaces the geometry, as updateFeatures does; false if missing */
        public synchronized boolean update(long id, JsonObject feature) {
            JsonObject stored = _features.get(id);
            if (stored == null) {
                return false;
            }
            if (feature.has("attributes")) {
                for (Map.Entry<String, JsonElement> entry : feature.getAsJsonObject("attributes").entrySet()) {
                    stored.getAsJsonObject("attributes").add(entry.getKey(), entry.getValue());
                }
                stored.getAsJsonObject("attributes").addProperty(objectIdField, id);
            }
            if (feature.has("geometry")) {
                stored.add("geometry", feature.get("geometry"));
            }
            stamp(stored);
            return true;
        }

        public synchronized boolean delete(long id) {
            _attachments.remove(id);
            return _features.remove(id) != null;
        }

        public synchronized JsonObject get(long id) {
            JsonObject feature = _features.get(id);
            return feature == null ? null : feature.deepCopy();
        }

        public synchronized List<JsonObject> features() {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject feature : _features.values()) {
                list.add(feature.deepCopy());
            }
            return list;
        }

        /** Attaches a file as addAttachment does and returns the attachment id; -1 if the feature is missing */
        public synchronized long attach(long id, byte[] data, String name, String contentType) {
            if (!_features.containsKey(id)) {
                return -1;
            }
            long attachmentId = _nextAttachmentId++;
            _attachments.computeIfAbsent(id, k -> new ArrayList<>()).add(new Attachment(attachmentId, data, name, contentType));
            return attachmentId;
        }

        /** Removes the feature's attachments, as another user deleting them on the server would */
        public synchronized void detach(long id) {
            _attachments.remove(id);
        }

        public synchronized List<Attachment> attachments(long id) {
            return new ArrayList<>(_attachments.getOrDefault(id, new ArrayList<>()));
        }

        private void stamp(JsonObject feature) {
            if (_editDateField != null) {
                feature.getAsJsonObject("attributes").addProperty(_editDateField, System.currentTimeMillis());
            }
        }

        /** The object ids of the features matching the where clause and the other query parameters */
        synchronized List<Long> query(Map<String, String> params) throws QueryException {
            List<Long> ids = new ArrayList<>();
            List<Long> only = params.containsKey("objectIds") ? longs(params.get("objectIds")) : null;
            // The geometry is read as an envelope in the features' own coordinates; geometryType,
            // spatialRel and inSR, which ArcGIS honours, are never read here.
            double[] envelope = params.containsKey("geometry") ? envelope(params.get("geometry")) : null;
            for (Map.Entry<Long, JsonObject> entry : _features.entrySet()) {
                if (only != null && !only.contains(entry.getKey())) {
                    continue;
                }
                if (!matches(params.getOrDefault("where", "1=1"), entry.getValue().getAsJsonObject("attributes"))) {
                    continue;
                }
                if (envelope != null && !intersects(entry.getValue().get("geometry"), envelope)) {
                    continue;
                }
                ids.add(entry.getKey());
            }
            return ids;
        }
    }

    public static final class Attachment {
        public final long id;
        public final byte[] data;
        public final String name;
        public final String contentType;

        Attachment(long id, byte[] data, String name, String contentType) {
            this.id = id;
            this.data = data;
            this.name = name;
            this.contentType = contentType;
        }
    }

    /** A request the server cannot carry out, answered with an ArcGIS error object */
    static final class QueryException extends Exception {
        final int code;

        QueryException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> fileTypes = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files, fileTypes);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String token = params.get("token");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean allowed = !_secured
                    || (token != null && _tokens.contains(token))
                    || (authorization != null && _authorizations.contains(authorization));

            for (Map.Entry<String, File> tiles : _tiles.entrySet()) {
                if (path.startsWith(tiles.getKey())) {
                    File file = new File(tiles.getValue(), path.substring(tiles.getKey().length()));
                    if (!allowed) {
                        send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                    } else if (path.contains("..") || !file.isFile()) {
                        send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
                    }
                    return;
                }
            }

            if (!path.contains("/FeatureServer/")) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            try {
                if (!allowed) {
                    // Missing and unknown credentials both get 498 here; ArcGIS answers a request
                    // that carries no token at all with 499, Token Required.
                    throw new QueryException(498, "Invalid token.");
                }
                answer = answer(path, params, files, fileTypes, exchange);
                if (answer == null) {
                    return;
                }
            } catch (QueryException e) {
                JsonObject error = new JsonObject();
                error.addProperty("code", e.code);
                error.addProperty("message", e.getMessage());
                error.add("details", new JsonArray());
                answer = new JsonObject();
                answer.add("error", error);
            }
            // The f parameter is never read and every answer is JSON; ArcGIS answers in HTML when
            // a request omits f=json.
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
    }

    private JsonObject answer(String path, Map<String, String> params, Map<String, byte[]> files,
                              Map<String, String> fileTypes, HttpExchange exchange) throws Exception {
        int service = path.indexOf("/FeatureServer/");
        String root = path.substring(0, service + 15);
        String[] parts = path.substring(root.length()).split("/");
        if (parts.length == 1 && parts[0].equals("query")) {
            return layerDefsQuery(root, params);
        }
        Layer layer = _layers.get(root + parts[0] + "/");
        if (layer == null || parts.length < 2) {
            throw new QueryException(400, "Invalid URL");
        }
        switch (parts[1]) {
            case "query":
                return query(layer, params);
            case "addFeatures":
                return addFeatures(layer, params);
            case "updateFeatures":
                return updateFeatures(layer, params);
            case "deleteFeatures":
                return deleteFeatures(layer, params);
            default:
                break;
        }
        // Any other operation, applyEdits among them, falls through to here and answers 400
        // Invalid number, though ArcGIS layers carry it out.
        long id = number(parts[1]);
        if (parts.length == 3 && parts[2].equals("addAttachment")) {
            if (!files.containsKey("attachment")) {
                throw new QueryException(400, "No attachment");
            }
            long attachmentId = layer.attach(id, files.get("attachment"), params.get("attachment"), fileTypes.get("attachment"));
            if (attachmentId < 0) {
                throw new QueryException(404, "Feature not found");
            }
            JsonObject result = new JsonObject();
            result.addProperty("objectId", attachmentId);
            result.addProperty("success", true);
            JsonObject answer = new JsonObject();
            answer.add("addAttachmentResult", result);
            return answer;
        }
        if (parts.length == 3 && parts[2].equals("attachments")) {
            if (layer.get(id) == null) {
                throw new QueryException(404, "Feature not found");
            }
            JsonArray infos = new JsonArray();
            for (Attachment attachment : layer.attachments(id)) {
                JsonObject info = new JsonObject();
                info.addProperty("id", attachment.id);
                info.addProperty("contentType", attachment.contentType);
                info.addProperty("size", attachment.data.length);
                info.addProperty("name", attachment.name);
                infos.add(info);
            }
            JsonObject answer = new JsonObject();
            answer.add("attachmentInfos", infos);
            return answer;
        }
        if (parts.length == 4 && parts[2].equals("attachments")) {
            for (Attachment attachment : layer.attachments(id)) {
                if (attachment.id == number(parts[3])) {
                    send(exchange, 200, attachment.contentType, attachment.data);
                    return null;
                }
            }
            throw new QueryException(404, "Attachment not found");
        }
        throw new QueryException(400, "Invalid URL");
    }

    /** The service root's query: layerDefs "0:where;1:where" with returnIdsOnly, answered per layer */
    private JsonObject layerDefsQuery(String root, Map<String, String> params) throws QueryException {
        if (!params.containsKey("layerDefs")) {
            throw new QueryException(400, "'layerDefs' parameter is missing");
        }
        JsonArray layers = new JsonArray();
        // Only the simple layerId:where form joined by semicolons is read; the JSON object and
        // array forms of layerDefs, which ArcGIS also takes, find no layer here and answer 400.
        for (String definition : params.get("layerDefs").split(";")) {
            int colon = definition.indexOf(':');
            Layer layer = colon < 0 ? null : _layers.get(root + definition.substring(0, colon).trim() + "/");
            if (layer == null) {
                throw new QueryException(400, "Invalid layer in layerDefs: " + definition);
            }
            Map<String, String> layerParams = new HashMap<>(params);
            layerParams.put("where", definition.substring(colon + 1));
            JsonObject result = query(layer, layerParams);
            result.addProperty("id", (int) number(definition.substring(0, colon).trim()));
            layers.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("layers", layers);
        return answer;
    }

    private static JsonObject query(Layer layer, Map<String, String> params) throws QueryException {
        List<Long> ids = layer.query(params);
        // Here the answer holds only objectIdFieldName and the ids or features; ArcGIS also sends
        // geometryType, spatialReference and fields, caps a page at the layer's maxRecordCount
        // with exceededTransferLimit, and honours resultOffset, resultRecordCount and
        // returnCountOnly, none of which are read here, so every match comes back.
        JsonObject answer = new JsonObject();
        answer.addProperty("objectIdFieldName", layer.objectIdField);
        if ("true".equalsIgnoreCase(params.get("returnIdsOnly"))) {
            JsonArray array = new JsonArray();
            ids.forEach(array::add);
            answer.add("objectIds", array);
            return answer;
        }
        String outFields = params.getOrDefault("outFields", "*");
        List<String> fields = new ArrayList<>();
        for (String field : outFields.split(",")) {
            fields.add(field.trim().toLowerCase(Locale.ROOT));
        }
        JsonArray features = new JsonArray();
        for (long id : ids) {
            JsonObject stored = layer.get(id);
            JsonObject attributes = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : stored.getAsJsonObject("attributes").entrySet()) {
                if (fields.contains("*") || fields.contains(entry.getKey().toLowerCase(Locale.ROOT))
                        || entry.getKey().equals(layer.objectIdField)) {
                    attributes.add(entry.getKey(), entry.getValue());
                }
            }
            JsonObject feature = new JsonObject();
            feature.add("attributes", attributes);
            if (!"false".equalsIgnoreCase(params.get("returnGeometry")) && stored.has("geometry")) {
                feature.add("geometry", stored.get("geometry"));
            }
            features.add(feature);
        }
        answer.add("features", features);
        return answer;
    }

    private static JsonObject addFeatures(Layer layer, Map<String, String> params) throws QueryException {
        JsonArray results = new JsonArray();
        for (JsonElement feature : features(params)) {
            JsonObject result = new JsonObject();
            result.addProperty("objectId", layer.add(feature.getAsJsonObject()));
            result.addProperty("success", true);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("addResults", results);
        return answer;
    }

    private static JsonObject updateFeatures(Layer layer, Map<String, String> params) throws QueryException {
        JsonArray results = new JsonArray();
        for (JsonElement element : features(params)) {
            JsonObject feature = element.getAsJsonObject();
            JsonElement id = attribute(feature.getAsJsonObject("attributes"), layer.objectIdField);
            JsonObject result = new JsonObject();
            if (id != null && layer.update(id.getAsLong(), feature)) {
                result.addProperty("objectId", id.getAsLong());
                result.addProperty("success", true);
            } else {
                if (id != null) {
                    result.addProperty("objectId", id.getAsLong());
                }
                result.addProperty("success", false);
                result.add("error", resultError(1019, "Object is missing."));
            }
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("updateResults", results);
        return answer;
    }

    private static JsonObject deleteFeatures(Layer layer, Map<String, String> params) throws QueryException {
        if (!params.containsKey("objectIds") && !params.containsKey("where")) {
            throw new QueryException(400, "'objectIds' or 'where' is required");
        }
        JsonArray results = new JsonArray();
        List<Long> ids = params.containsKey("where") ? layer.query(params) : longs(params.get("objectIds"));
        for (long id : ids) {
            JsonObject result = new JsonObject();
            result.addProperty("objectId", id);
            boolean deleted = layer.delete(id);
            result.addProperty("success", deleted);
            if (!deleted) {
                result.add("error", resultError(1019, "Object is missing."));
            }
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("deleteResults", results);
        return answer;
    }

    private static JsonObject resultError(int code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        return error;
    }

    private static JsonArray features(Map<String, String> params) throws QueryException {
        try {
            return JsonParser.parseString(params.get("features")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new QueryException(400, "Unable to parse features");
        }
    }

    // The where clause: comparisons joined by AND, as the app writes them

    static boolean matches(String where, JsonObject attributes) throws QueryException {
        // Only comparisons are understood: LIKE, IN, IS NULL and parentheses, which ArcGIS's SQL
        // takes, answer 400 here, and an OR is read as part of the literal before it, so a = 1 OR
        // b = 2 answers 400 Invalid number on a number field and on a text field compares against
        // the text 1 OR b = 2.
        for (String clause : where.split("(?i)\\s+AND\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new QueryException(400, "Invalid where clause: " + clause);
            }
            String left = m.group(1);
            String operator = m.group(2);
            String right = unquote(m.group(3));
            int comparison;
            if (NUMBER.matcher(left).matches()) {
                comparison = compare(new JsonPrimitive(Double.parseDouble(left)), right);
            } else {
                // A field the feature does not hold makes the clause false here; ArcGIS answers an
                // error for a where clause naming a field the layer does not have.
                if (!has(attributes, left)) {
                    return false;
                }
                JsonElement value = attribute(attributes, left);
                if (value == null || value.isJsonNull()) {
                    return false;
                }
                comparison = compare(value.getAsJsonPrimitive(), right);
            }
            boolean ok;
            switch (operator) {
                case "=": ok = comparison == 0; break;
                case "<>":
                case "!=": ok = comparison != 0; break;
                case "<": ok = comparison < 0; break;
                case "<=": ok = comparison <= 0; break;
                case ">": ok = comparison > 0; break;
                default: ok = comparison >= 0; break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Numbers compare as numbers, a date literal against a number as epoch ms (UTC), text ignoring case */
    private static int compare(JsonPrimitive value, String literal) throws QueryException {
        if (value.isNumber() || value.isBoolean()) {
            double number = value.isBoolean() ? (value.getAsBoolean() ? 1 : 0) : value.getAsDouble();
            if (NUMBER.matcher(literal).matches()) {
                return Double.compare(number, Double.parseDouble(literal));
            }
            // A quoted plain date is taken here; the DATE 'yyyy-mm-dd' and TIMESTAMP 'yyyy-mm-dd
            // hh:mm:ss' forms of ArcGIS's standardized SQL keep their keyword, match neither
            // pattern and answer 400 Invalid number.
            if (DATE.matcher(literal).matches()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(literal.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return Double.compare(number, format.parse(literal).getTime());
                } catch (java.text.ParseException e) {
                    throw new QueryException(400, "Invalid date " + literal);
                }
            }
            throw new QueryException(400, "Invalid number " + literal);
        }
        return value.getAsString().compareToIgnoreCase(literal);
    }

    private static String unquote(String literal) {
        if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        }
        return literal;
    }

    /** Field names are not case sensitive */
    private static JsonElement attribute(JsonObject attributes, String name) {
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean has(JsonObject attributes, String name) {
        return attribute(attributes, name) != null;
    }

    /**
     * Only the comma form xmin,ymin,xmax,ymax is read: a JSON geometry, which ArcGIS also takes,
     * answers 400 here, or 500 when it splits into exactly four parts, as
     * {"xmin":0,"ymin":0,"xmax":1,"ymax":1} does, because parseDouble then throws a
     * NumberFormatException rather than a QueryException.
     */
    private static double[] envelope(String geometry) throws QueryException {
        String[] parts = geometry.split(",");
        if (parts.length != 4) {
            throw new QueryException(400, "Invalid geometry " + geometry);
        }
        double[] envelope = new double[4];
        for (int i = 0; i < 4; i++) {
            envelope[i] = Double.parseDouble(parts[i].trim());
        }
        return envelope;
    }

    /** Whether the bounding box of a point, paths or rings geometry meets the envelope */
    private static boolean intersects(JsonElement geometry, double[] envelope) {
        if (geometry == null || !geometry.isJsonObject()) {
            return false;
        }
        List<double[]> points = new ArrayList<>();
        JsonObject object = geometry.getAsJsonObject();
        if (object.has("x")) {
            points.add(new double[]{object.get("x").getAsDouble(), object.get("y").getAsDouble()});
        }
        for (String key : new String[]{"paths", "rings"}) {
            if (object.has(key)) {
                for (JsonElement part : object.getAsJsonArray(key)) {
                    for (JsonElement point : part.getAsJsonArray()) {
                        points.add(new double[]{point.getAsJsonArray().get(0).getAsDouble(), point.getAsJsonArray().get(1).getAsDouble()});
                    }
                }
            }
        }
        if (points.isEmpty()) {
            return false;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        return minX <= envelope[2] && maxX >= envelope[0] && minY <= envelope[3] && maxY >= envelope[1];
    }

    private static List<Long> longs(String list) throws QueryException {
        List<Long> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(number(id.trim()));
            }
        }
        return ids;
    }

    private static long number(String text) throws QueryException {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new QueryException(400, "Invalid number " + text);
        }
    }

    // HTTP

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to params; a file part's bytes to files, its file name to params, its type to types */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files, Map<String, String> types) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                params.put(name.group(1), fileName.group(1));
                Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                types.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
            } else {
                params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
