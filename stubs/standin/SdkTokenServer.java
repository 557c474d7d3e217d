// Stand-in for the sdktoken licence server on this machine: it logs each request and refuses it, so no app
// is ever registered and no userSig is issued. Start: java stubs/standin/SdkTokenServer.java [port, default 7301]
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SdkTokenServer {
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("sdktoken: refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] reply = "{\"code\":403,\"msg\":\"app not registered\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("sdktoken stand-in on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 7301));
    }
}
