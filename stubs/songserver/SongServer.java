/*
 * Stand-in for the song server, which can't be had here: serves the files of a folder over HTTP on
 * 127.0.0.1, with byte ranges for the players' seeks. In a .json file, {base} stands for the
 * server's own address, so that songs and images point back at it.
 */
package songserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class SongServer {

    /** The sample songs that the start serves unless it is given another folder. */
    public static final File SAMPLE = new File("stubs/songs");

    public static MockWebServer start(File folder) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().substring(1);
                File file = new File(folder, path);
                if (path.isEmpty() || path.contains("..") || !file.isFile())
                    return new MockResponse().setResponseCode(404);
                try {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    if (path.endsWith(".json"))
                        bytes = new String(bytes, StandardCharsets.UTF_8)
                                .replace("{base}", server.url("/").toString()).getBytes(StandardCharsets.UTF_8);
                    MockResponse response = new MockResponse().setHeader("Content-Type", type(path))
                            .setHeader("Accept-Ranges", "bytes");
                    String range = request.getHeader("Range");
                    if (range == null || !range.startsWith("bytes="))
                        return response.setBody(new Buffer().write(bytes));
                    String[] bounds = range.substring(6).split("-", -1);
                    int from = Integer.parseInt(bounds[0]);
                    int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
                    if (from >= bytes.length)
                        return new MockResponse().setResponseCode(416);
                    return response.setResponseCode(206)
                            .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length)
                            .setBody(new Buffer().write(Arrays.copyOfRange(bytes, from, to + 1)));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    private static String type(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
