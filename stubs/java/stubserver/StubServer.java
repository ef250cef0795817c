/*
 * Replacement of the app's servers (stubs/): one in-memory HTTP server on 127.0.0.1 standing in for
 * the four hosts the app calls, told apart by path: the main REST API under /api/v2/, the image
 * upload at /3/image (uploaded and made-up images are served back under /i/), the random user
 * generator at /api/ and the address geocoder at /1.x/. The app calls it when the system property
 * strikecom.server holds url().
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String url;
    /** Image bytes by file name, served under /i/. */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final MainApi api;
    private final OtherServers others;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        api = new MainApi(this);
        others = new OtherServers(this, api.data);
        server.createContext("/", exchange -> {
            Req req = new Req(exchange);
            try {
                route(req);
            } catch (Req.Fail f) {
                req.error(f.code, f.getMessage());
            } catch (RuntimeException e) {
                req.error(500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on an ephemeral port of 127.0.0.1 with the seed loaded. */
    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:port", the value for the system property strikecom.server. */
    public String url() {
        return url;
    }

    /** Test entry point: the server lists one more client version (the seed's end with the app's own). */
    public void addVersion(String version, String description, boolean required) {
        synchronized (api) {
            com.google.gson.JsonObject v = new com.google.gson.JsonObject();
            v.addProperty("id", api.data.seed.getAsJsonArray("versions").size() + 1);
            v.addProperty("version", version);
            v.addProperty("description", description);
            v.addProperty("required", required);
            api.data.seed.getAsJsonArray("versions").add(v);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void route(Req req) throws IOException {
        String path = req.path;
        if (path.startsWith("/api/v2/")) {
            synchronized (api) {
                api.handle(req);
            }
        } else if (path.equals("/3/image")) {
            others.upload(req);
        } else if (path.startsWith("/i/") && images.containsKey(path.substring(3))) {
            byte[] bytes = images.get(path.substring(3));
            req.send(200, OtherServers.imageType(bytes), bytes);
        } else if (path.equals("/api/") || path.equals("/api")) {
            others.randomUser(req);
        } else if (path.startsWith("/1.x")) {
            others.geocode(req);
        } else {
            throw new Req.Fail(404, "Not found: " + path);
        }
    }

    /** Keeps the bytes and gives the URL under which this server serves them. */
    String putImage(String name, byte[] bytes) {
        images.put(name, bytes);
        return url + "/i/" + name;
    }

    /** A solid-colour PNG of size x size pixels; rgb is 0xRRGGBB. */
    static byte[] png(int rgb, int size) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels);
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
            z.close();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    public static void main(String[] args) {
        System.out.println(start().url());
    }
}
