// Stand-in for the Slack incoming-webhook and Telegram Bot API servers, for trying the library here:
// prints the method, path and body of each POST and answers 200. Run: java stubs/WebhookStub.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class WebhookStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
