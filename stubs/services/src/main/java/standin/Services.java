/*
 * Stand-in for the outside services Connection Guard reaches: the Tor exit list, the intel host
 * (network snapshot and releases), Blackbox, IP-API and the cloud dashboard. One HTTP server on
 * 127.0.0.1 answers every one of them from the data files in the folder it is given; nothing is
 * canned. Usage: java -jar services.jar <port> <data folder>
 *
 *   GET /torbulkexitlist         tor-exits.txt: the exit addresses, one a line
 *   GET /intel/snapshot.json     intel-networks.csv (cidr,types,operator,label) as a snapshot
 *   GET /lookup/<ip>             Blackbox: Y when blackbox.txt lists a block holding the address, else N
 *   GET /json/<ip>               IP-API: ipapi.csv (cidr,countryCode,country,isp,proxy,hosting) as its JSON
 *   GET /releases/<file>         the intel host's release directory: the files in releases/
 *                                (releases.json, releases.json.sig and the jars they list)
 *   POST /v1/hello, GET /link/<code>, GET /unlink/<code>, POST /v1/intel/contributions,
 *   POST /v1/intel/lookup, POST /v1/signals
 *                                the cloud (see Cloud): link, contributions, reports computed from them
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class Services {

    private Services() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/services/data");
        HttpServer server = start(port, data);
        System.out.println("Services stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + data.toAbsolutePath());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/torbulkexitlist", exchange -> send(exchange, 200, "text/plain", String.join("\n", lines(data.resolve("tor-exits.txt")))));
        server.createContext("/intel/snapshot.json", exchange -> send(exchange, 200, "application/json", snapshot(data).toString()));
        server.createContext("/lookup/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/lookup/".length());
            boolean listed = false;
            for (String block : lines(data.resolve("blackbox.txt"))) listed |= contains(block, ip);
            send(exchange, 200, "text/plain", listed ? "Y" : "N");
        });
        server.createContext("/json/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/json/".length());
            send(exchange, 200, "application/json", ipApi(data, ip).toString());
        });
        Cloud.register(server);
        server.createContext("/releases/", exchange -> {
            Path dir = data.resolve("releases").toAbsolutePath().normalize();
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/releases/".length())).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "");
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    static JsonObject snapshot(Path data) throws IOException {
        Path file = data.resolve("intel-networks.csv");
        JsonObject out = new JsonObject();
        // Stamped when read: the example snapshot stays fresh however old the checkout is.
        out.addProperty("as_of", Instant.now().toString());
        JsonArray networks = new JsonArray();
        for (String line : lines(file)) {
            String[] f = line.split(",", -1);
            JsonObject n = new JsonObject();
            n.addProperty("cidr", f[0].trim());
            JsonArray types = new JsonArray();
            for (String type : f[1].trim().split(" ")) if (!type.isEmpty()) types.add(type);
            n.add("types", types);
            if (f.length > 2 && !f[2].isBlank()) n.addProperty("operator", f[2].trim());
            if (f.length > 3 && !f[3].isBlank()) n.addProperty("label", f[3].trim());
            networks.add(n);
        }
        out.add("networks", networks);
        return out;
    }

    static JsonObject ipApi(Path data, String ip) throws IOException {
        JsonObject out = new JsonObject();
        for (String line : lines(data.resolve("ipapi.csv"))) {
            String[] f = line.split(",", -1);
            if (f.length >= 6 && contains(f[0].trim(), ip)) {
                out.addProperty("status", "success");
                out.addProperty("countryCode", f[1].trim());
                out.addProperty("country", f[2].trim());
                out.addProperty("isp", f[3].trim());
                out.addProperty("proxy", Boolean.parseBoolean(f[4].trim()));
                out.addProperty("hosting", Boolean.parseBoolean(f[5].trim()));
                return out;
            }
        }
        out.addProperty("status", "fail");
        out.addProperty("message", "reserved range");
        return out;
    }

    /** Non-blank lines that are not # comments; a missing file has none. */
    static List<String> lines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.trim());
        }
        return out;
    }

    /** Whether an address lies in an IP literal or CIDR block. */
    static boolean contains(String block, String ip) {
        try {
            int slash = block.indexOf('/');
            byte[] network = InetAddress.getByName(slash < 0 ? block : block.substring(0, slash)).getAddress();
            byte[] address = InetAddress.getByName(ip).getAddress();
            if (network.length != address.length) return false;
            int shift = address.length * 8 - (slash < 0 ? address.length * 8 : Integer.parseInt(block.substring(slash + 1)));
            return new BigInteger(1, network).shiftRight(shift).equals(new BigInteger(1, address).shiftRight(shift));
        } catch (IOException | RuntimeException malformed) {
            return false;
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
