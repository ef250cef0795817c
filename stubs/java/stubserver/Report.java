/*
 * Replacement of the app's servers (stubs/): the conflict report of the main API
 * ({lang}/conflicts/report), counted from the stored conflicts that run within [from, to] in the
 * chosen countries. A conflict's place is the locality of its first event that has one, else the
 * seed locality nearest to its point; its type is the type of its first typed event.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Report {
    static JsonObject build(MainApi api, List<Long> countries, Long from, Long to) {
        List<JsonObject> found = new ArrayList<>();
        int before = 0;
        for (JsonObject c : api.conflicts.values()) {
            if (!MainApi.overlaps(c, from, to)) continue;
            // The place and type are worked out once and kept on a copy for the counts below.
            JsonObject row = c.deepCopy(), place = null;
            for (JsonObject e : eventsOf(api, c)) {
                if (place == null && e.has("localityId")) place = api.data.localities.get(e.get("localityId").getAsLong());
                if (!row.has("typeId") && e.has("eventTypeId")) row.add("typeId", e.get("eventTypeId"));
            }
            if (place == null && c.has("latitude") && c.has("longitude"))
                place = api.data.byDistance(c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()).get(0);
            if (place != null) {
                row.addProperty("countryId", api.data.countryOf(place));
                row.add("regionId", place.get("regionId"));
            }
            if (!countries.isEmpty() && !countries.contains(MainApi.longOf(row, "countryId"))) continue;
            found.add(row);
            if (from != null && c.get("dateFrom").getAsLong() < from) before++;
        }
        JsonObject r = new JsonObject();
        r.add("countByCountries", count(found, "countryId", "countryId"));
        r.add("countByIndustries", count(found, "industryId", "industryId"));
        r.add("countByReasons", count(found, "conflictReasonId", "reasonId"));
        r.add("countByResults", count(found, "conflictResultId", "resultId"));
        r.add("countByTypes", count(found, "typeId", "typeId"));
        r.addProperty("conflictsBeganBeforeDateFromCount", before);
        // The stacked bars' items list every result id (0 where none occur): the app pairs segments and names by position.
        List<Long> results = new ArrayList<>();
        for (JsonElement e : api.data.seed.getAsJsonObject("references").getAsJsonArray("conflictResults"))
            results.add(e.getAsJsonObject().get("id").getAsLong());
        r.add("countByResultsByTypes", nested(found, "typeId", "typeId", "countByResult", "conflictResultId", "resultId", results));
        r.add("countByResultsByIndustries", nested(found, "industryId", "industryId", "countByResult", "conflictResultId", "resultId", results));
        r.add("countByReasonsByIndustries", nested(found, "industryId", "industryId", "countByReason", "conflictReasonId", "reasonId", new ArrayList<>()));
        r.add("countByTypesByIndustries", nested(found, "industryId", "industryId", "countByType", "typeId", "typeId", new ArrayList<>()));
        // Districts are named on the seed's regions; the specific count is per million inhabitants.
        Map<String, Integer> districts = new TreeMap<>();
        for (JsonObject row : found) {
            JsonObject region = row.has("regionId") ? api.data.regions.get(row.get("regionId").getAsLong()) : null;
            if (region != null && region.has("district"))
                districts.merge(region.get("district").getAsString(), 1, Integer::sum);
        }
        JsonObject byDistrict = new JsonObject(), specific = new JsonObject();
        JsonObject population = api.data.seed.getAsJsonObject("districtPopulation");
        for (Map.Entry<String, Integer> d : districts.entrySet()) {
            byDistrict.addProperty(d.getKey(), d.getValue());
            if (population.has(d.getKey()))
                specific.addProperty(d.getKey(), Math.round(d.getValue() / population.get(d.getKey()).getAsDouble() * 100) / 100.0);
        }
        r.add("countByDistricts", byDistrict);
        r.add("specificCountByDistricts", specific);
        return r;
    }

    /** The conflict's events, oldest first. */
    private static List<JsonObject> eventsOf(MainApi api, JsonObject conflict) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : api.events.values()) if (e.get("conflictId").equals(conflict.get("id"))) list.add(e);
        list.sort((x, y) -> Long.compare(x.get("date").getAsLong(), y.get("date").getAsLong()));
        return list;
    }

    private static JsonArray count(List<JsonObject> rows, String key, String idName) {
        return count(rows, key, idName, new ArrayList<>());
    }

    /** [{idName: id, count}] over the rows that have key and the ids of every (count 0 where no row has it), by ascending id. */
    private static JsonArray count(List<JsonObject> rows, String key, String idName, List<Long> every) {
        Map<Long, Integer> counts = new TreeMap<>();
        for (Long id : every) counts.put(id, 0);
        for (JsonObject row : rows) {
            Long id = MainApi.longOf(row, key);
            if (id != null) counts.merge(id, 1, Integer::sum);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty(idName, e.getKey());
            o.addProperty("count", e.getValue());
            list.add(o);
        }
        return list;
    }

    /** [{outerName: id, listName: [{innerName: id, count}]}]: the inner counts within each outer group. */
    private static JsonArray nested(List<JsonObject> rows, String outer, String outerName, String listName, String inner, String innerName,
                                    List<Long> every) {
        Map<Long, List<JsonObject>> groups = new TreeMap<>();
        for (JsonObject row : rows) {
            Long id = MainApi.longOf(row, outer);
            if (id != null) groups.computeIfAbsent(id, k -> new ArrayList<>()).add(row);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, List<JsonObject>> g : groups.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty(outerName, g.getKey());
            o.add(listName, count(g.getValue(), inner, innerName, every));
            list.add(o);
        }
        return list;
    }
}
