// Stand-in for the server that receives fsp's uploads: it parses each multipart post and writes the
// part's bytes to <root>/<folder>/<file name>, part 1 creating the file and later parts appending.
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer
{
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws IOException
    {
        Path root = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> receive(exchange, root));
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void receive(HttpExchange exchange, Path root) throws IOException
    {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String piece : body.split(Pattern.quote(boundary)))
        {
            int split = piece.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(piece);
            if (split < 0 || !m.find()) continue;
            fields.put(m.group(1), piece.substring(split + 4, piece.length() - 2));
            if (m.group(3) != null) fileName = m.group(3);
        }
        Path target = root.resolve(fields.get("folder")).resolve(new File(fileName).getName());
        Files.createDirectories(target.getParent());
        long part = Long.parseLong(fields.get("part"));
        Files.write(target, fields.get("file").getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, part == 1 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
        byte[] reply = ("stored part " + part + ", " + Files.size(target) + " bytes").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
