/*
 * Replacement of the app's servers (stubs/): the fixed data of the stub server, read from
 * /stubserver/seed.json on the class path: lookup lists in several languages, countries, regions
 * and localities (which also serve as the geocoder's places), district populations, admin e-mails,
 * client versions, and the images the seed posts show (made here as solid PNGs).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Data {
    /** Lookup lists, by the keys the app's Fields class reads. */
    static final String[] REFERENCES = {"eventTypes", "conflictReasons", "conflictResults", "eventStatuses",
            "industries", "claimTypes", "countries", "networks"};

    final JsonObject seed;
    final Map<Long, JsonObject> countries = new LinkedHashMap<>();
    final Map<Long, JsonObject> regions = new LinkedHashMap<>();
    final Map<Long, JsonObject> localities = new LinkedHashMap<>();
    final Set<String> admins = new HashSet<>();

    Data(StubServer server) {
        try (InputStream in = Data.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IllegalStateException("/stubserver/seed.json is not on the class path");
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            // Seed image links name this server as {host}.
            seed = JsonParser.parseString(text.toString().replace("{host}", server.url())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, JsonElement> image : seed.getAsJsonObject("images").entrySet())
            server.putImage(image.getKey(), StubServer.png(Integer.parseInt(image.getValue().getAsString(), 16), 48));
        index("countries", countries);
        index("regions", regions);
        index("localities", localities);
        for (JsonElement e : seed.getAsJsonArray("admins")) admins.add(e.getAsString().toLowerCase());
    }

    private void index(String key, Map<Long, JsonObject> map) {
        for (JsonElement e : seed.getAsJsonArray(key)) map.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }

    /** A name in the asked language: a plain string, or {ru, en, de, es} with gl read as es and "all" as ru. */
    static String name(JsonElement names, String lang) {
        if (names == null || names.isJsonNull()) return null;
        if (!names.isJsonObject()) return names.getAsString();
        JsonObject map = names.getAsJsonObject();
        String[] order = {"gl".equals(lang) ? "es" : lang, "ru", "en"};
        for (String l : order) if (map.has(l)) return map.get(l).getAsString();
        return map.entrySet().iterator().next().getValue().getAsString();
    }

    /** All lookup lists as {id, name} items in one language. */
    JsonObject references(String lang) {
        JsonObject all = new JsonObject();
        for (String key : REFERENCES) {
            JsonArray list = new JsonArray();
            JsonArray source = key.equals("countries") ? seed.getAsJsonArray("countries")
                    : seed.getAsJsonObject("references").getAsJsonArray(key);
            for (JsonElement e : source) list.add(item(e.getAsJsonObject(), lang));
            all.add(key, list);
        }
        return all;
    }

    /** A checksum of the lookup lists of one language, so it changes whenever they do. */
    String checksum(String lang) {
        return Integer.toHexString(references(lang).toString().hashCode());
    }

    /** {id, name} of a seed item, its name in one language. */
    static JsonObject item(JsonObject place, String lang) {
        JsonObject o = new JsonObject();
        o.add("id", place.get("id"));
        o.addProperty("name", name(place.get("name"), lang));
        return o;
    }

    /** The BaseAddress shape of a country, region or locality: id, name, region, country, countryId. */
    JsonObject address(JsonObject place, String lang) {
        JsonObject o = item(place, lang);
        JsonObject region = place.has("regionId") ? regions.get(place.get("regionId").getAsLong()) : null;
        if (region != null) o.addProperty("region", name(region.get("name"), lang));
        JsonObject from = region != null ? region : place;
        if (from.has("countryId")) {
            long countryId = from.get("countryId").getAsLong();
            o.addProperty("country", name(countries.get(countryId).get("name"), lang));
            o.addProperty("countryId", countryId);
        }
        return o;
    }

    /** A locality as events carry it: {id, name, region {id, name, country {id, name}}}. */
    JsonObject locality(long id, String lang) {
        JsonObject place = localities.get(id);
        if (place == null) return null;
        JsonObject region = regions.get(place.get("regionId").getAsLong());
        JsonObject l = item(place, lang), r = item(region, lang);
        r.add("country", item(countries.get(region.get("countryId").getAsLong()), lang));
        l.add("region", r);
        return l;
    }

    /** The seed localities, nearest to a point first. */
    List<JsonObject> byDistance(double lat, double lng) {
        List<JsonObject> places = new ArrayList<>(localities.values());
        places.sort(Comparator.comparingDouble(p -> km(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
        return places;
    }

    long countryOf(JsonObject locality) {
        return regions.get(locality.get("regionId").getAsLong()).get("countryId").getAsLong();
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
