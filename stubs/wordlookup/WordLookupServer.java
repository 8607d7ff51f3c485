// Stand-in for the word-lookup service at EnglishSpeakingUtils.wordLookupUrl (that service cannot be had):
// a small HTTP server on this machine that answers an English word's meaning from the word list below.
//   GET /lookup?word=<word>  ->  200, the meaning as plain text (UTF-8)
//                            ->  404 "Unknown word." when the word is not in the list
//                            ->  400 "No word." when the word is missing or blank
// Run: java stubs/wordlookup/WordLookupServer.java [port]   (default 8080), then point
// EnglishSpeakingUtils.wordLookupUrl at http://<host>:<port>/lookup. Tests call start(0) for a free port.
package wordlookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WordLookupServer {

    private static final String[][] WORDS = {
            {"apple", "(noun) a round fruit with red, green or yellow skin and firm white flesh"},
            {"airport", "(noun) a place where planes take off and land, with buildings for passengers"},
            {"borrow", "(verb) to take and use something that belongs to someone else, and give it back later"},
            {"breakfast", "(noun) the first meal of the day"},
            {"busy", "(adjective) having a lot of things to do"},
            {"cheap", "(adjective) costing little money"},
            {"climate", "(noun) the usual weather conditions of a place"},
            {"delicious", "(adjective) having a very pleasant taste or smell"},
            {"doctor", "(noun) a person whose job is to treat people who are ill or hurt"},
            {"early", "(adjective, adverb) before the usual or expected time"},
            {"environment", "(noun) the air, water and land in which people, animals and plants live"},
            {"exercise", "(noun) physical activity that you do to stay healthy and strong"},
            {"festival", "(noun) a special day or period when people celebrate something"},
            {"friend", "(noun) a person you know well and like"},
            {"grateful", "(adjective) feeling or showing thanks"},
            {"guess", "(verb) to give an answer without knowing all the facts"},
            {"habit", "(noun) something that you do often and regularly"},
            {"healthy", "(adjective) physically strong and not likely to become ill"},
            {"hello", "(exclamation) used when meeting or greeting someone"},
            {"holiday", "(noun) a time when you do not work or go to school"},
            {"hungry", "(adjective) wanting or needing food"},
            {"interview", "(noun) a meeting in which someone is asked questions, for example for a job"},
            {"journey", "(noun) an act of travelling from one place to another"},
            {"kitchen", "(noun) a room where food is kept, prepared and cooked"},
            {"library", "(noun) a building where books are kept for people to read or borrow"},
            {"luggage", "(noun) the bags and cases that you take with you when you travel"},
            {"meeting", "(noun) an event at which people come together to talk about something"},
            {"neighbor", "(noun) a person who lives next to you or near you"},
            {"order", "(verb) to ask for food or drink in a restaurant, or for goods to be sent"},
            {"polite", "(adjective) having good manners and respect for other people"},
            {"practice", "(noun) doing something again and again to become better at it"},
            {"pronounce", "(verb) to make the sound of a word or letter in a particular way"},
            {"quiet", "(adjective) making very little noise"},
            {"recipe", "(noun) a set of instructions for cooking a dish"},
            {"schedule", "(noun) a plan that lists the times when things will happen"},
            {"shopping", "(noun) the activity of buying things from shops"},
            {"speak", "(verb) to say words; to use your voice to talk"},
            {"ticket", "(noun) a piece of paper or card that shows you have paid to travel or enter a place"},
            {"travel", "(verb) to go from one place to another, especially over a long distance"},
            {"umbrella", "(noun) a folding frame covered with cloth that keeps the rain off you"},
            {"vacation", "(noun) a period of time spent away from home or work for rest"},
            {"weather", "(noun) the conditions in the air at a particular time, such as rain, wind or sun"},
            {"weekend", "(noun) Saturday and Sunday"},
            {"yesterday", "(adverb) on the day before today"},
    };

    private static final Map<String, String> MEANINGS = new HashMap<>();

    static {
        for (String[] entry : WORDS) {
            MEANINGS.put(entry[0], entry[1]);
        }
    }

    /** Starts the server on the port (0 = a free one) of this machine's loopback address. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lookup", WordLookupServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String word = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("word=")) {
                    word = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
                }
            }
        }
        if (word == null || word.isEmpty()) {
            answer(exchange, 400, "No word.");
        } else if (MEANINGS.containsKey(word)) {
            answer(exchange, 200, MEANINGS.get(word));
        } else {
            answer(exchange, 404, "Unknown word.");
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Word lookup stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/lookup?word=...");
    }
}
