/*
 * Replacement of the app's servers (stubs/): the three outside services besides the main API.
 * Image upload (POST /3/image, multipart part "image"): keeps the bytes and answers data.link, a URL
 * of this server that serves them. Random user (GET /api/): makes up a name, e-mail and picture on
 * each call from small lists and a counter. Geocoder (GET /1.x/?geocode=lng,lat): answers the
 * GeoObjectCollection of the seed localities, nearest first, as "Country, Region, Locality".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class OtherServers {
    private static final String[] WOMEN = {"Anna", "Emma", "Sofie", "Mia", "Clara"};
    private static final String[] MEN = {"Lucas", "Oliver", "Hugo", "Noah", "Mads"};
    private static final String[] LAST = {"Smith", "Jensen", "Martin", "Taylor", "Nielsen", "Bernard", "Walker", "Dubois"};

    private final StubServer server;
    private final Data data;
    private final Random random = new Random();
    private int count;

    OtherServers(StubServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    private synchronized int next() {
        return ++count;
    }

    // ---- image upload

    void upload(Req req) throws IOException {
        String auth = req.header("Authorization"), type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        byte[] image = b < 0 ? null : part(req.body(), type.substring(b + 9).replace("\"", "").trim(), "image");
        JsonObject d = new JsonObject();
        // Any text after "Client-ID " passes here, whereas the real upload service checks the
        // client id and refuses ones it does not know.
        int status = !req.method.equals("POST") ? 405 : auth == null || !auth.startsWith("Client-ID ") ? 401
                : image == null || image.length == 0 ? 400 : 200;
        if (status == 200) {
            String mime = imageType(image);
            String name = "upload" + next() + (mime.startsWith("image/") ? "." + mime.substring(6) : "");
            d.addProperty("id", name);
            d.addProperty("type", mime);
            d.addProperty("size", image.length);
            d.addProperty("link", server.putImage(name, image));
        } else d.addProperty("error", status == 401 ? "Authentication required" : "No image data was sent to the upload api");
        JsonObject o = new JsonObject();
        o.add("data", d);
        o.addProperty("success", status == 200);
        o.addProperty("status", status);
        req.json(status, o);
    }

    /** The content of the multipart part with the given name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int headers = at + delimiter.length, next = indexOf(body, delimiter, headers), end = indexOf(body, blank, headers);
            if (next < 0 || end < 0 || end > next) return null;
            if (new String(body, headers, end - headers, StandardCharsets.UTF_8).contains("name=\"" + name + "\""))
                return Arrays.copyOfRange(body, end + 4, next - 2);
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The image type told by the first bytes. */
    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    // ---- random user

    void randomUser(Req req) throws IOException {
        int n = next();
        boolean woman = random.nextBoolean();
        String[] names = woman ? WOMEN : MEN;
        String first = names[random.nextInt(names.length)], last = LAST[random.nextInt(LAST.length)];
        String link = server.putImage("person" + n + ".png", StubServer.png(random.nextInt(0x1000000), 96));
        // The person has only a first and last name, an e-mail and a large picture, whereas the
        // public random-user service also returns gender, title, location, login details, medium
        // and thumbnail pictures and an info block next to the results.
        JsonObject person = new JsonObject(), name = new JsonObject(), picture = new JsonObject();
        name.addProperty("first", first);
        name.addProperty("last", last);
        person.add("name", name);
        person.addProperty("email", first.toLowerCase() + "." + last.toLowerCase() + n + "@example.com");
        picture.addProperty("large", link);
        person.add("picture", picture);
        JsonArray results = new JsonArray();
        results.add(person);
        JsonObject o = new JsonObject();
        o.add("results", results);
        req.json(200, o);
    }

    // ---- geocoder

    void geocode(Req req) throws IOException {
        // No API key or format parameter is read, so a request without a key still gets an answer;
        // the real geocoder refuses such requests.
        String[] at = req.q("geocode") == null ? new String[0] : req.q("geocode").split(",");
        double lng, lat;
        try {
            lng = Double.parseDouble(at[0].trim());
            lat = Double.parseDouble(at[1].trim());
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", 400);
            o.addProperty("message", "Invalid parameter: geocode");
            req.json(400, o);
            return;
        }
        String lang = req.q("lang") == null || req.q("lang").length() < 2 ? "ru" : req.q("lang").substring(0, 2).toLowerCase();
        List<JsonObject> places = data.byDistance(lat, lng);
        JsonArray members = new JsonArray();
        for (JsonObject place : places.subList(0, Math.min(places.size(), req.integer("results", 10)))) {
            JsonObject address = data.address(place, lang);
            String locality = address.get("name").getAsString(), region = address.get("region").getAsString();
            String text = address.get("country").getAsString() + (region.equals(locality) ? "" : ", " + region) + ", " + locality;
            JsonObject meta = new JsonObject(), property = new JsonObject(), geo = new JsonObject(), point = new JsonObject(), member = new JsonObject();
            meta.addProperty("kind", "locality");
            meta.addProperty("text", text);
            property.add("GeocoderMetaData", meta);
            geo.add("metaDataProperty", property);
            geo.addProperty("name", locality);
            point.addProperty("pos", place.get("lng").getAsString() + " " + place.get("lat").getAsString());
            geo.add("Point", point);
            member.add("GeoObject", geo);
            members.add(member);
        }
        JsonObject collection = new JsonObject(), response = new JsonObject(), o = new JsonObject();
        collection.add("featureMember", members);
        response.add("GeoObjectCollection", collection);
        o.add("response", response);
        req.json(200, o);
    }
}
