/*
 * Stand-in for the card service (https://kapp1.cardservice.example/), which can't be had here: a small
 * server on 127.0.0.1 that answers the app's login request from the data files beside it.
 * Start: java stubs/cardservice/CardService.java PORT [DATA-FOLDER]
 */
package cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads cards.txt (one card a line: app;card number;birthday yyyy-MM-dd;postcode;balance) and
 * partners.json (the partner list) anew for each request, so changes show at once.
 */
public class CardService {

  public static HttpServer start(int port, final Path data) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(exchange.getRequestURI().getRawQuery(), data).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(reply);
        }
      }
    });
    server.start();
    return server;
  }

  static String answer(String query, Path data) throws IOException {
    Map<String, String> parameter = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] keyValue = pair.split("=", 2);
      parameter.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
    }
    for (String key : new String[] { "APP", "PAN", "PIN", "PLZ" }) {
      if (parameter.getOrDefault(key, "").isEmpty()) return error(1);
    }
    for (String line : Files.readAllLines(data.resolve("cards.txt"), StandardCharsets.UTF_8)) {
      String[] card = line.trim().split(";");
      if (card.length == 5 && card[0].equals(parameter.get("APP")) && card[1].equals(parameter.get("PAN"))) {
        if (!card[2].equals(parameter.get("PIN")) || !card[3].equals(parameter.get("PLZ"))) return error(3);
        String partners = new String(Files.readAllBytes(data.resolve("partners.json")), StandardCharsets.UTF_8);
        return "{\"ERRORCODE\":{\"Number\":0},\"GUTHABEN\":{\"Guthaben\":\"" + card[4] + "\"},\"AKZEPTANZSTELLEN\":" + partners + "}";
      }
    }
    return error(2);
  }

  private static String error(int number) {
    return "{\"ERRORCODE\":{\"Number\":" + number + "}}";
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/cardservice"));
    System.out.println("card service stand-in on http://127.0.0.1:" + args[0] + "/");
  }
}
