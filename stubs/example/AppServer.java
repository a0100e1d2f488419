/* Stand-in of the app's server, which can't be had here: keeps device records by deviceuid and uploads by
 * file name, saving the files into a folder; answers what it stored. */
package example;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;

public class AppServer {

    public static final Map<String, Map<String, String>> records = new Hashtable<>();
    public static final File folder = new File("target/uploads");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
            Map<String, String> record = new TreeMap<>();
            for (String part : body.split("--" + x.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1])) {
                Matcher m = Pattern.compile("(?s)name=\"(.*?)\"(; filename=\"(.*?)\")?.*?\r\n\r\n").matcher(part);
                if (!m.find()) continue;
                byte[] value = part.substring(m.end(), part.length() - 2).getBytes(ISO_8859_1);
                if (m.group(3) != null) {
                    folder.mkdirs();
                    Files.write(new File(folder, m.group(3)).toPath(), value);
                    value = m.group(3).getBytes(ISO_8859_1);
                }
                record.put(m.group(1), new String(value, UTF_8));
            }
            records.put(record.getOrDefault("deviceuid", record.get("upfile")), record);
            byte[] answer = record.toString().getBytes(UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
