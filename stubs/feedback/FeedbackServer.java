/*
 * Stand-in (stubs/) for the feedback server behind ayrovo_feedback_url_string, which can't be had
 * here. It keeps each posted text (form field "text") and answers with how many it holds.
 * Start it with: java stubs/feedback/FeedbackServer.java [port]   (8089 unless given)
 */
package feedback;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FeedbackServer {
    private final HttpServer server;
    private final List<String> texts = new ArrayList<>();

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", exchange -> {
            String text = null;
            for (String field : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && URLDecoder.decode(pair[0], "UTF-8").equals("text"))
                    text = URLDecoder.decode(pair[1], "UTF-8");
            }
            String answer;
            int status = 400;
            synchronized (texts) {
                if ("POST".equals(exchange.getRequestMethod()) && text != null) {
                    texts.add(text);
                    status = 200;
                }
                answer = "texts: " + texts.size();
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public List<String> texts() {
        synchronized (texts) {
            return new ArrayList<>(texts);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count;
        while ((count = is.read(data)) != -1)
            bytes.write(data, 0, count);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new FeedbackServer(port);
        System.out.println("Feedback server on http://127.0.0.1:" + port + "/feedback");
    }
}
