// A stand-in for the SDK's back end (configuration API, configuration cache, state store, analytics
// and push) for local runs of the example. It is not the real service: it keeps everything in memory,
// answers the configuration file as it is on disk, and checks nothing.
//
// Run: java stubs/StubServer.java [port] [configuration file]   (defaults 8557, stubs/configuration.json)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {

  private static final long POLL_MILLIS = 500;
  private static final long KEEP_ALIVE_MILLIS = 15_000;

  private final Path configuration;
  /** "key/buid" pairs the API has served, so the cache knows them. */
  private final Set<String> served = ConcurrentHashMap.newKeySet();
  /** State md5s posted to the state API, by key. */
  private final Map<String, Set<String>> states = new ConcurrentHashMap<>();
  /** Open push streams. */
  private final List<PushClient> pushClients = new CopyOnWriteArrayList<>();

  private record PushClient(String key, HttpExchange exchange) {}

  private StubServer(Path configuration) {
    this.configuration = configuration;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8557;
    Path file = Path.of(args.length > 1 ? args[1] : "stubs/configuration.json");
    if (!Files.isReadable(file)) {
      System.err.println("Cannot read configuration file " + file.toAbsolutePath());
      System.exit(1);
    }
    StubServer stub = new StubServer(file);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", stub::handle);
    // Push streams stay open after their handler returns, but a growing pool keeps any slow
    // request from holding up the others.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    Thread watcher = new Thread(stub::watch, "configuration-watcher");
    watcher.setDaemon(true);
    watcher.start();
    log("Stub server on http://127.0.0.1:" + port + " serving " + file.toAbsolutePath());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      logRequest(exchange, method, body);
      // Segments after the leading slash, e.g. ["api", "device", "get_configuration", key, buid].
      String[] p = exchange.getRequestURI().getPath().substring(1).split("/", -1);
      boolean get = method.equals("GET");
      boolean post = method.equals("POST");

      if (get && p.length == 5 && p[0].equals("api") && p[1].equals("device") && p[2].equals("get_configuration")) {
        byte[] document = Files.readAllBytes(configuration);
        served.add(p[3] + "/" + p[4]);
        send(exchange, 200, document);
      } else if (get && p.length == 3 && p[0].equals("cdn")) {
        if (served.contains(p[1] + "/" + p[2])) {
          send(exchange, 200, Files.readAllBytes(configuration));
        } else {
          send(exchange, 404, "{}");
        }
      } else if (get && p.length == 3 && p[0].equals("state")) {
        boolean known = states.getOrDefault(p[1], Set.of()).contains(p[2]);
        send(exchange, known ? 200 : 404, "{}");
      } else if (post && p.length == 5 && p[0].equals("api") && p[1].equals("device") && p[2].equals("update_state_store")) {
        states.computeIfAbsent(p[3], k -> ConcurrentHashMap.newKeySet()).add(p[4]);
        send(exchange, 200, "{}");
      } else if (post && p.length == 3 && p[0].equals("analytics") && p[1].equals("impression")) {
        send(exchange, 200, "{}");
      } else if (get && p.length == 2 && p[0].equals("push")) {
        openPush(exchange, p[1]);
      } else {
        send(exchange, 404, "{}");
      }
    } catch (IOException | RuntimeException e) {
      log("  failed: " + e);
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
    log("  -> " + status);
  }

  /** Starts a server-sent-events stream and leaves it open; the watcher writes to it. */
  private void openPush(HttpExchange exchange, String key) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.getResponseHeaders().set("Cache-Control", "no-cache");
    exchange.sendResponseHeaders(200, 0); // 0: chunked, no length
    PushClient client = new PushClient(key, exchange);
    if (write(client, ": connected\n\n")) {
      pushClients.add(client);
      log("  -> 200 push stream open for " + key + " (" + pushClients.size() + " open)");
    }
  }

  /** Writes to one stream; a failed write closes it and reports false. */
  private boolean write(PushClient client, String text) {
    synchronized (client) {
      try {
        OutputStream out = client.exchange().getResponseBody();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return true;
      } catch (IOException e) {
        client.exchange().close();
        return false;
      }
    }
  }

  /** Sends text to every open stream and drops those whose write fails; answers how many got it. */
  private int broadcast(String text) {
    int delivered = 0;
    for (PushClient client : pushClients) {
      if (write(client, text)) {
        delivered++;
      } else {
        pushClients.remove(client);
        log("Push stream for " + client.key() + " closed");
      }
    }
    return delivered;
  }

  /** Polls the configuration file and pushes `changed` when its contents differ from before. */
  private void watch() {
    long modified = -1;
    byte[] contents = readQuietly();
    long sinceKeepAlive = 0;
    while (true) {
      try {
        Thread.sleep(POLL_MILLIS);
      } catch (InterruptedException e) {
        return;
      }
      long now = configuration.toFile().lastModified();
      if (now != modified) {
        modified = now;
        byte[] latest = readQuietly();
        if (latest != null && !Arrays.equals(latest, contents)) {
          contents = latest;
          int delivered = broadcast("event: changed\ndata: {}\n\n");
          log("Configuration changed on disk: sent `changed` to " + delivered + " push client(s)");
        }
      }
      sinceKeepAlive += POLL_MILLIS;
      if (sinceKeepAlive >= KEEP_ALIVE_MILLIS) {
        sinceKeepAlive = 0;
        broadcast(": keep-alive\n\n");
      }
    }
  }

  private byte[] readQuietly() {
    try {
      return Files.readAllBytes(configuration);
    } catch (IOException e) {
      return null; // mid-write or missing: try again on the next poll
    }
  }

  private static void logRequest(HttpExchange exchange, String method, String body) {
    StringBuilder line = new StringBuilder(method).append(' ').append(exchange.getRequestURI());
    if (body.isEmpty()) {
      log(line.toString());
      return;
    }
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      // One decoded field a line, so the state's JSON arrays are readable.
      for (String field : body.split("&")) {
        line.append("\n  ").append(decode(field));
      }
    } else {
      line.append("\n  ").append(body);
    }
    log(line.toString());
  }

  private static String decode(String field) {
    try {
      return URLDecoder.decode(field, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return field; // not valid form encoding: show it as sent
    }
  }

  private static synchronized void log(String message) {
    System.out.println(LocalTime.now().withNano(0) + " " + message);
  }
}
