// Stand-in for the game's website, for tries and tests only: the real server can't be had.
// It takes the upload that DressingCanvas.uploadRecord posts to /cutedress/ (UTF "addRecode",
// UTF name, UTF phone, UTF email, a count byte, that many int item codes), prints it as one line
// and answers 200 with the body "return". Any other request is answered 400.
// Start: java stubs/UploadServer.java PORT   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cutedress/", UploadServer::handle);
        server.start();
        System.out.println("upload server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String line = "POST".equals(exchange.getRequestMethod()) ? readUpload(body) : null;
        byte[] answer = (line == null ? "bad request" : "return").getBytes("UTF-8");
        if (line != null) {
            System.out.println(line);
        }
        exchange.sendResponseHeaders(line == null ? 400 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The upload as one line, or null when the body is not one. */
    static String readUpload(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            if (!in.readUTF().equals("addRecode")) {
                return null;
            }
            StringBuilder line = new StringBuilder("upload name=").append(in.readUTF());
            line.append(" phone=").append(in.readUTF()).append(" email=").append(in.readUTF()).append(" items=");
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                line.append(i == 0 ? "" : ",").append(in.readInt());
            }
            return in.available() == 0 ? line.toString() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
