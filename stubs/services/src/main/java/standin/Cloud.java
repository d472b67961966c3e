/*
 * Stand-in for the cloud dashboard and Intel Cloud, kept in memory. A server says hello with its
 * bearer secret; an unknown or unlinked one gets a link URL, and opening that URL links it to a
 * network (?network=Name, or a name made from its link code). Linked servers send contributions
 * (punishments, revocations, login observations, playtime) and network signals, and look players
 * up: every report is computed from the stored contributions of all networks, nothing is canned.
 *
 *   POST /v1/hello                {protocol, version} -> {linked, network} or {linked:false, link}
 *   GET  /link/<code>[?network=]  links the server that was given this code
 *   GET  /unlink/<code>           ends that server's link, as removing it in the dashboard would
 *   POST /v1/intel/contributions  {protocol, batch_id, items} -> {enabled, accept_kinds, accepted, rejected}
 *   POST /v1/intel/lookup         {protocol, uuids, detail: full|summary} -> {players: [report]}
 *   POST /v1/signals              {protocol, window: {logins, overflow, counts}} -> {accepted}
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

final class Cloud {

    private static final long DAY = 86_400_000L;
    private static final List<String> KINDS = List.of("login_observation", "punishment", "punishment_revoked", "playtime");

    /** One server identity; network is null while it is not linked. */
    private static final class Server {
        String code;
        String network;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Server> bySecret = new HashMap<>();
    private final Map<String, Server> byCode = new HashMap<>();
    /** Stored contribution items, each with the network that sent it added as "network". */
    private final List<JsonObject> punishments = new ArrayList<>();
    private final List<JsonObject> logins = new ArrayList<>();
    private final List<JsonObject> playtime = new ArrayList<>();
    private final Set<String> batches = new HashSet<>();
    private long signalWindows;

    private Cloud() {
    }

    /** Adds the cloud's routes to the server; all state is in memory. */
    static void register(HttpServer server) {
        Cloud cloud = new Cloud();
        server.createContext("/v1/hello", exchange -> cloud.answer(exchange, false));
        server.createContext("/v1/intel/", exchange -> cloud.answer(exchange, true));
        server.createContext("/v1/signals", exchange -> cloud.answer(exchange, true));
        server.createContext("/link/", exchange -> cloud.page(exchange, true));
        server.createContext("/unlink/", exchange -> cloud.page(exchange, false));
    }

    private synchronized void page(HttpExchange exchange, boolean link) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Server server = byCode.get(path.substring(path.lastIndexOf('/') + 1));
        if (server == null) {
            Services.send(exchange, 404, "text/plain", "Unknown or expired link.");
            return;
        }
        if (!link) {
            server.network = null;
            byCode.remove(server.code);
            server.code = code();
            byCode.put(server.code, server);
            Services.send(exchange, 200, "text/plain", "Server unlinked.");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String name = "Network " + server.code.substring(0, 6);
        if (query != null && query.startsWith("network=") && query.length() > 8) {
            name = URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8);
        }
        server.network = name;
        Services.send(exchange, 200, "text/plain", "Server linked to " + name + ".");
    }

    private synchronized void answer(HttpExchange exchange, boolean linkedOnly) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject body;
        try (InputStream raw = exchange.getRequestBody();
             InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                     ? new GZIPInputStream(raw) : raw) {
            body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException malformed) {
            reply(exchange, 400, error("bad_request"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ")) {
            reply(exchange, 401, error("not_linked"));
            return;
        }
        if (!body.has("protocol") || body.get("protocol").getAsInt() != 1) {
            reply(exchange, 426, error("unsupported_protocol"));
            return;
        }
        Server server = bySecret.get(auth.substring(7));
        if (!linkedOnly) {
            if (server == null) {
                server = new Server();
                server.code = code();
                bySecret.put(auth.substring(7), server);
                byCode.put(server.code, server);
            }
            JsonObject out = new JsonObject();
            out.addProperty("linked", server.network != null);
            if (server.network != null) out.addProperty("network", server.network);
            else out.addProperty("link", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/link/" + server.code);
            reply(exchange, 200, out);
            return;
        }
        if (server == null || server.network == null) {
            reply(exchange, 401, error("not_linked"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/intel/contributions")) {
            reply(exchange, 200, contributions(server.network, body));
        } else if (path.equals("/v1/intel/lookup")) {
            JsonArray uuids = body.has("uuids") && body.get("uuids").isJsonArray() ? body.getAsJsonArray("uuids") : new JsonArray();
            boolean full = body.has("detail") && "full".equals(body.get("detail").getAsString());
            if (uuids.isEmpty() || uuids.size() > (full ? 5 : 100)) {
                reply(exchange, 400, error("bad_request"));
                return;
            }
            JsonArray players = new JsonArray();
            for (JsonElement uuid : uuids) players.add(report(server.network, uuid.getAsString(), full));
            JsonObject out = new JsonObject();
            out.add("players", players);
            reply(exchange, 200, out);
        } else if (path.equals("/v1/signals") && body.has("window")) {
            signalWindows++;
            JsonObject out = new JsonObject();
            out.addProperty("accepted", signalWindows);
            reply(exchange, 200, out);
        } else {
            reply(exchange, 404, error("not_found"));
        }
    }

    private JsonObject contributions(String network, JsonObject body) {
        int accepted = 0;
        int rejected = 0;
        // A retried batch carries the same id and is counted, but stored only once.
        boolean fresh = !body.has("batch_id") || batches.add(network + "|" + body.get("batch_id").getAsString());
        JsonArray items = body.has("items") && body.get("items").isJsonArray() ? body.getAsJsonArray("items") : new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String kind = item.has("kind") ? item.get("kind").getAsString() : "";
            boolean taken = item.has("uuid") || kind.equals("punishment_revoked");
            if (taken && fresh) {
                item.addProperty("network", network);
                switch (kind) {
                    case "punishment" -> punishments.add(item);
                    case "login_observation" -> logins.add(item);
                    case "playtime" -> playtime.add(item);
                    case "punishment_revoked" -> taken = revoke(network, item);
                    default -> taken = false;
                }
            }
            if (taken) accepted++;
            else rejected++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("enabled", true);
        JsonArray kinds = new JsonArray();
        KINDS.forEach(kinds::add);
        out.add("accept_kinds", kinds);
        out.addProperty("accepted", accepted);
        out.addProperty("rejected", rejected);
        return out;
    }

    /** Marks the network's punishment with the same source and ref as revoked. */
    private boolean revoke(String network, JsonObject item) {
        for (JsonObject p : punishments) {
            if (p.get("network").getAsString().equals(network) && same(p, item, "source") && same(p, item, "ref")) {
                p.add("revoked_at", item.get("revoked_at"));
                return true;
            }
        }
        return false;
    }

    /** A report computed from every network's contributions about the player. */
    private JsonObject report(String network, String uuid, boolean full) {
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("uuid", uuid);
        JsonArray flags = new JsonArray();
        JsonObject sections = new JsonObject();
        JsonObject status = new JsonObject();

        int activeBans = 0;
        int activeMutes = 0;
        int recent = 0;
        Map<String, Integer> totals = new HashMap<>();
        Set<String> banNetworks = new TreeSet<>();
        Set<String> categories = new TreeSet<>();
        Set<String> sources = new LinkedHashSet<>();
        JsonArray entries = new JsonArray();
        for (int i = punishments.size() - 1; i >= 0; i--) {
            JsonObject p = punishments.get(i);
            if (!p.get("uuid").getAsString().equals(uuid)) continue;
            String type = p.get("type").getAsString();
            boolean active = !p.has("revoked_at") && !type.equals("kick")
                    && (!p.has("expires_at") || p.get("expires_at").isJsonNull() || p.get("expires_at").getAsLong() > now);
            totals.merge(type, 1, Integer::sum);
            sources.add(p.get("source").getAsString());
            if (now - p.get("issued_at").getAsLong() < 30 * DAY) recent++;
            if (active && type.equals("ban")) {
                activeBans++;
                banNetworks.add(p.get("network").getAsString());
                categories.add(p.get("category").getAsString());
            }
            if (active && type.equals("mute")) activeMutes++;
            JsonObject entry = new JsonObject();
            for (String key : new String[] {"type", "category", "source", "issued_at", "expires_at", "revoked_at"}) {
                if (p.has(key) && !p.get(key).isJsonNull()) entry.add(key, p.get(key));
            }
            entry.addProperty("origin", p.get("network").getAsString().equals(network) ? "own" : "crowd");
            entry.addProperty("active", active);
            entries.add(entry);
        }
        if (activeBans > 0) {
            flags.add(flag("ban_in_force", "warning", "punishments", "Banned on " + banNetworks.size()
                    + (banNetworks.size() == 1 ? " network" : " networks") + " (" + String.join(", ", categories) + ")"));
        }
        if (activeMutes > 0) flags.add(flag("mute_in_force", "notice", "punishments", "Muted (" + activeMutes + ")"));
        if (activeBans == 0 && activeMutes == 0 && recent > 0) {
            flags.add(flag("recent_punishments", "notice", "punishments", recent + " punishments in the last 30 days"));
        }
        JsonObject section = new JsonObject();
        section.add("in_force", counts("bans", activeBans, "mutes", activeMutes));
        section.add("totals", counts("bans", totals.getOrDefault("ban", 0), "mutes", totals.getOrDefault("mute", 0)));
        Set<String> networks = new HashSet<>();
        punishments.stream().filter(p -> p.get("uuid").getAsString().equals(uuid)).forEach(p -> networks.add(p.get("network").getAsString()));
        section.addProperty("networks", networks.size());
        section.addProperty("last_30d", recent);
        section.add("entries", entries);
        section.add("sources", names(sources));
        sections.add("punishments", section);

        List<JsonObject> seen = logins.stream().filter(l -> l.get("uuid").getAsString().equals(uuid)).toList();
        if (!seen.isEmpty()) {
            long first = Long.MAX_VALUE;
            long last = 0;
            Set<String> names = new LinkedHashSet<>();
            Set<String> loginNetworks = new HashSet<>();
            Set<Long> days = new HashSet<>();
            Set<String> addresses = new HashSet<>();
            for (int i = seen.size() - 1; i >= 0; i--) {
                JsonObject l = seen.get(i);
                long at = l.get("at").getAsLong();
                first = Math.min(first, at);
                last = Math.max(last, at);
                names.add(l.get("name").getAsString());
                loginNetworks.add(l.get("network").getAsString());
                if (now - at < 30 * DAY) days.add(at / DAY);
                if (l.has("address")) addresses.add(l.get("address").getAsString());
            }
            JsonObject account = new JsonObject();
            account.addProperty("first_seen", first);
            account.addProperty("name_changes", names.size() - 1);
            account.add("names", names(names));
            sections.add("account", account);
            JsonObject servers = new JsonObject();
            servers.addProperty("networks", loginNetworks.size());
            servers.addProperty("known_days", (last - first) / DAY + 1);
            servers.addProperty("active_days_30d", days.size());
            sections.add("servers", servers);
            if (!addresses.isEmpty()) {
                Set<String> others = new HashSet<>();
                for (JsonObject l : logins) {
                    if (l.has("address") && addresses.contains(l.get("address").getAsString())
                            && !l.get("uuid").getAsString().equals(uuid)) others.add(l.get("uuid").getAsString());
                }
                JsonObject alts = new JsonObject();
                alts.add("listed", new JsonArray());
                alts.add("shared_address", counts("accounts", others.size(), null, 0));
                sections.add("alts", alts);
            }
        }
        long minutes = playtime.stream().filter(p -> p.get("uuid").getAsString().equals(uuid)
                && now - p.get("day").getAsLong() < 30 * DAY).mapToLong(p -> p.get("minutes").getAsLong()).sum();
        if (minutes > 0) {
            JsonObject gameplay = new JsonObject();
            gameplay.addProperty("crowd_playtime_30d", minutes);
            sections.add("gameplay", gameplay);
        }
        for (String name : sections.keySet()) status.addProperty(name, "ready");
        out.add("flags", flags);
        if (full) {
            out.add("sections", sections);
            out.add("status", status);
        }
        return out;
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return a.has(key) && b.has(key) && a.get(key).getAsString().equals(b.get(key).getAsString());
    }

    private static JsonObject flag(String code, String severity, String section, String text) {
        JsonObject flag = new JsonObject();
        flag.addProperty("code", code);
        flag.addProperty("severity", severity);
        flag.addProperty("section", section);
        flag.addProperty("text", text);
        return flag;
    }

    private static JsonObject counts(String a, int x, String b, int y) {
        JsonObject out = new JsonObject();
        out.addProperty(a, x);
        if (b != null) out.addProperty(b, y);
        return out;
    }

    private static JsonArray names(Set<String> values) {
        JsonArray out = new JsonArray();
        for (String value : values) {
            JsonObject name = new JsonObject();
            name.addProperty("name", value);
            out.add(name);
        }
        return out;
    }

    private static JsonObject error(String code) {
        JsonObject out = new JsonObject();
        out.addProperty("error", code);
        return out;
    }

    private String code() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 16; i++) out.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        Services.send(exchange, status, "application/json", body.toString());
    }
}
