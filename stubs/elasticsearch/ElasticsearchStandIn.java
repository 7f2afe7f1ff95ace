package elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an ElasticSearch host (the 0.90 REST answers B2CEventESDAOImpl's ESHttpClient
 * reads), on 127.0.0.1: it keeps the documents of POST /_bulk index lines per index/type in memory
 * and answers POST /index/type/_search for the queries ESQueryConstructor builds (term, match,
 * bool/must, match_all, a range filter, from/size). Start: java
 * elasticsearch.ElasticsearchStandIn PORT (0: any free port); the setting elasticsearch.host.url
 * (resources/config/settings.properties) names it to b2cEventESDAO.
 */
public class ElasticsearchStandIn
{
    private final HttpServer server;
    /** "index/type" -> _id -> _source */
    private final Map<String, Map<String, JsonObject>> documents = new LinkedHashMap<String, Map<String, JsonObject>>();

    public ElasticsearchStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println("Elasticsearch stand-in at " + new ElasticsearchStandIn(Integer.parseInt(args[0])).url());
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String answer;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/_bulk"))
        {
            answer = bulk(body);
        }
        else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/_search"))
        {
            answer = search(path.substring(1, path.length() - "/_search".length()), body);
        }
        else
        {
            // Every other method or path gets 400 with no body here, whereas Elasticsearch also
            // serves gets, deletes, index creation and the rest.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String bulk(String body)
    {
        JsonArray items = new JsonArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].trim().isEmpty())
            {
                continue;
            }
            JsonObject action = JsonParser.parseString(lines[i]).getAsJsonObject();
            // Only index actions are stored here; Elasticsearch also applies create, update and
            // delete lines.
            if (!action.has("index"))
            {
                continue;
            }
            JsonObject target = action.getAsJsonObject("index");
            JsonObject source = JsonParser.parseString(lines[++i]).getAsJsonObject();
            String id = target.get("_id").getAsString();
            String key = target.get("_index").getAsString() + "/" + target.get("_type").getAsString();
            documents.computeIfAbsent(key, k -> new LinkedHashMap<String, JsonObject>()).put(id, source);
            JsonObject result = new JsonObject();
            result.add("_index", target.get("_index"));
            result.add("_type", target.get("_type"));
            result.addProperty("_id", id);
            // The version is always 1, even for an id indexed before; Elasticsearch counts it up
            // on each reindex.
            result.addProperty("_version", 1);
            result.addProperty("ok", true);
            JsonObject item = new JsonObject();
            item.add("index", result);
            items.add(item);
        }
        JsonObject response = new JsonObject();
        response.addProperty("took", 1);
        response.add("items", items);
        return response.toString();
    }

    private synchronized String search(String indexAndType, String body)
    {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        Map<String, JsonObject> stored = documents.get(indexAndType);
        List<Map.Entry<String, JsonObject>> matches = new ArrayList<Map.Entry<String, JsonObject>>();
        // An index/type never written to gives total 0 here, where Elasticsearch answers 404 when
        // the index does not exist.
        if (stored != null)
        {
            for (Map.Entry<String, JsonObject> document : stored.entrySet())
            {
                if (matches(request.getAsJsonObject("query"), document.getValue())
                    && (!request.has("filter") || inRange(request.getAsJsonObject("filter").getAsJsonObject("range"), document.getValue())))
                {
                    matches.add(document);
                }
            }
        }
        int from = request.has("from") ? request.get("from").getAsInt() : 0;
        int size = request.has("size") ? request.get("size").getAsInt() : 10;
        JsonArray hits = new JsonArray();
        // Hits come in insertion order with no _type or _score, whereas Elasticsearch sorts them
        // by score.
        for (int i = from; i < matches.size() && i < from + size; i++)
        {
            JsonObject hit = new JsonObject();
            hit.addProperty("_index", indexAndType.split("/")[0]);
            hit.addProperty("_id", matches.get(i).getKey());
            hit.add("_source", matches.get(i).getValue());
            hits.add(hit);
        }
        JsonObject hitsObject = new JsonObject();
        hitsObject.addProperty("total", matches.size());
        hitsObject.add("hits", hits);
        JsonObject response = new JsonObject();
        response.addProperty("took", 1);
        response.addProperty("timed_out", false);
        response.add("hits", hitsObject);
        return response.toString();
    }

    private static boolean matches(JsonObject query, JsonObject source)
    {
        if (query.has("match_all"))
        {
            return true;
        }
        if (query.has("bool"))
        {
            for (JsonElement condition : query.getAsJsonObject("bool").getAsJsonArray("must"))
            {
                if (!matches(condition.getAsJsonObject(), source))
                {
                    return false;
                }
            }
            return true;
        }
        String kind = query.has("term") ? "term" : "match";
        Map.Entry<String, JsonElement> field = query.getAsJsonObject(kind).entrySet().iterator().next();
        JsonElement value = source.get(field.getKey());
        if (value == null)
        {
            return false;
        }
        // A term must equal the whole stored string, and a match is a substring test on the
        // lower-cased value with the query text left as is; Elasticsearch compares the field's
        // indexed terms instead.
        return kind.equals("term") ? value.getAsString().equals(field.getValue().getAsString())
            : value.getAsString().toLowerCase().contains(field.getValue().getAsString());
    }

    /** a range filter on one field of strings of the same shape: from <= value <= to */
    private static boolean inRange(JsonObject range, JsonObject source)
    {
        Map.Entry<String, JsonElement> field = range.entrySet().iterator().next();
        JsonElement value = source.get(field.getKey());
        JsonObject bounds = field.getValue().getAsJsonObject();
        // Bounds are compared as strings and always inclusive, ignoring include_lower and
        // include_upper, whereas Elasticsearch compares by the field's type.
        return value != null && value.getAsString().compareTo(bounds.get("from").getAsString()) >= 0
            && value.getAsString().compareTo(bounds.get("to").getAsString()) <= 0;
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
