/*
 * Stand-in for the game's score server (the real one is not part of this project): a plain HTTP
 * server on 127.0.0.1 that speaks the game's ranking protocol. It keeps each player id's best
 * score in memory and answers the world ranking computed from what it was sent; it never sends
 * publicity. Run it with: java stubs/server/ScoreServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    static final int TOP = 10;

    final HttpServer http;
    final Map<Long, String> names = new HashMap<>();
    final Map<Long, Long> best = new HashMap<>();
    /** The fields of the last request, as the game sent them. */
    volatile Map<String, String> lastRequest;
    long nextId = 1;

    ScoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
    }

    void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String line : new DataInputStream(exchange.getRequestBody()).readUTF().split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                request.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        lastRequest = request;
        System.out.println("request " + request);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(0);  // no publicity
        out.writeUTF("");   // status: fine
        synchronized (this) {
            long id = Long.parseLong(request.get("ID"));
            if (id <= 0 || !best.containsKey(id) && id >= nextId) {
                id = nextId++;
            }
            long score = Long.parseLong(request.get("score"));
            if (score > 0 && score > best.getOrDefault(id, Long.MIN_VALUE)) {
                best.put(id, score);
                names.put(id, request.get("nick"));
            }
            List<Long> ranked = new ArrayList<>(best.keySet());
            ranked.sort((a, b) -> Long.compare(best.get(b), best.get(a)));
            int rank = ranked.indexOf(id);
            List<Long> rows = new ArrayList<>(ranked.subList(0, Math.min(TOP, ranked.size())));
            if (rank >= TOP) {
                rows.add(id);  // the player's own row below the top ten, labelled with its rank
            }
            out.writeLong(id);
            out.writeLong(Math.min(TOP, ranked.size()));
            out.writeLong(rows.size());
            out.writeLong(rank);
            out.writeLong(rank < TOP ? rank : rows.size() - 1);
            for (long row : rows) {
                out.writeUTF(names.get(row));
                out.writeUTF(Long.toString(best.get(row)));
            }
        }
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }
}
