/*
 * Turns a series-detail JSON object into a SeriesDetail and accepts episodes in two layouts:
 * nested inside a seasons array, or keyed by season under a root episodes object. deserialize
 * tries the seasons array first and falls back to the root episodes only when no parsed season
 * holds any episode. Both paths share the same episode parsers, which accept either an object
 * keyed by episode or a plain array. Scalar fields go through primString and primInt, which
 * convert numbers, strings and booleans to the wanted type instead of failing on a type mismatch.
 */
package com.belbenix.p2pvip.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/** Deserializa detalhes de série de forma tolerante a formatos diferentes entre servidores. */
class SeriesDetailDeserializer : JsonDeserializer<SeriesDetail> {

    private val gson = Gson()

    override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
    ): SeriesDetail {
        // A root that is an array, a primitive or JSON null gives an empty season list rather than
        // an error.
        if (!json.isJsonObject) return SeriesDetail(emptyList())
        val root = json.asJsonObject
        val fromSeasons = parseSeasonsArray(root.get("seasons"))
        // Seasons count only if at least one has a non-empty episode map, so seasons with metadata
        // alone still trigger the root fallback.
        val hasEpisodes = fromSeasons.any { !it.episodes.isNullOrEmpty() }
        if (hasEpisodes) return SeriesDetail(fromSeasons)
        val fromRoot = parseRootEpisodes(root.get("episodes"))
        if (fromRoot.isNotEmpty()) return SeriesDetail(fromRoot)
        // If neither source has episodes, the seasons from the array are returned as they are,
        // possibly an empty list.
        return SeriesDetail(fromSeasons)
    }

    private fun parseSeasonsArray(json: JsonElement?): List<Season> {
        if (json == null || !json.isJsonArray) return emptyList()
        val out = mutableListOf<Season>()
        for (el in json.asJsonArray) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            if (!el.isJsonObject) continue
            out.add(seasonFromJson(el.asJsonObject))
        }
        return out
    }

    private fun seasonFromJson(so: JsonObject): Season {
        return Season(
                air_date = primString(so, "air_date"),
                episode_count = primInt(so, "episode_count"),
                id = primInt(so, "id"),
                name = primString(so, "name"),
                overview = primString(so, "overview"),
                poster_path = primString(so, "poster_path"),
                season_number = primInt(so, "season_number"),
                episodes = parseEpisodesFlexible(so.get("episodes"))
        )
    }

    /** Alguns painéis colocam temporadas -> episódios na raiz em vez de seasons[]. */
    private fun parseRootEpisodes(json: JsonElement?): List<Season> {
        if (json == null || !json.isJsonObject) return emptyList()
        val out = mutableListOf<Season>()
        for ((seasonKey, seasonVal) in json.asJsonObject.entrySet()) {
            // A key that is not an integer gives a null id and season_number, but the season is
            // still kept if it has episodes.
            val sn = seasonKey.toIntOrNull()
            val eps: Map<String, Episode>? =
                    when {
                        seasonVal.isJsonObject -> parseEpisodesFromObject(seasonVal.asJsonObject)
                        seasonVal.isJsonArray -> parseEpisodesFromArray(seasonVal.asJsonArray)
                        else -> null
                    }
            // Drops a season whose value is neither an object nor an array, or that holds no
            // episode objects.
            if (eps.isNullOrEmpty()) continue
            out.add(
                    Season(
                            air_date = null,
                            episode_count = eps.size,
                            id = sn,
                            name = "Temporada $seasonKey",
                            overview = null,
                            poster_path = null,
                            season_number = sn,
                            episodes = eps
                    )
            )
        }
        // A null season number sorts as 0, so keys "2", "x" and "1" come out as x, 1, 2.
        return out.sortedBy { it.season_number ?: 0 }
    }

    private fun parseEpisodesFlexible(el: JsonElement?): Map<String, Episode>? {
        if (el == null || el.isJsonNull) return null
        return when {
            el.isJsonObject -> parseEpisodesFromObject(el.asJsonObject)
            el.isJsonArray -> parseEpisodesFromArray(el.asJsonArray)
            else -> null
        }
    }

    private fun parseEpisodesFromObject(obj: JsonObject): Map<String, Episode> {
        val map = mutableMapOf<String, Episode>()
        for ((k, v) in obj.entrySet()) {
            if (!v.isJsonObject) continue
            map[k] = episodeFromJson(v.asJsonObject)
        }
        return map
    }

    private fun parseEpisodesFromArray(arr: JsonArray): Map<String, Episode> {
        val map = mutableMapOf<String, Episode>()
        arr.forEachIndexed { index, el ->
            if (!el.isJsonObject) return@forEachIndexed
            // Keys are 1-based array positions counted before skipping, so [obj, 5, obj] gives
            // keys "1" and "3".
            map[(index + 1).toString()] = episodeFromJson(el.asJsonObject)
        }
        return map
    }

    private fun episodeFromJson(o: JsonObject): Episode {
        val infoEl = o.get("info")
        var info: EpisodeInfo? = null
        if (infoEl != null && infoEl.isJsonObject) {
            // A malformed info object becomes null instead of making the whole episode fail.
            info = runCatching { gson.fromJson(infoEl, EpisodeInfo::class.java) }.getOrNull()
        }
        return Episode(
                id = primString(o, "id"),
                stream_id = primString(o, "stream_id"),
                episode_num = primString(o, "episode_num"),
                title = primString(o, "title"),
                container_extension = primString(o, "container_extension"),
                info = info
        )
    }

    private fun primString(o: JsonObject, key: String): String? {
        val e = o.get(key) ?: return null
        if (e.isJsonNull) return null
        // Objects and arrays are returned as their JSON text instead of null.
        if (!e.isJsonPrimitive) return e.toString()
        val p = e.asJsonPrimitive
        return when {
            p.isString -> p.asString
            // Numbers and booleans are rendered as text, so an id sent as 42 or as "42" gives the
            // same string.
            p.isNumber -> p.asNumber.toString()
            p.isBoolean -> p.asBoolean.toString()
            else -> p.toString()
        }
    }

    private fun primInt(o: JsonObject, key: String): Int? {
        val e = o.get(key) ?: return null
        if (e.isJsonNull) return null
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            // A numeric string must parse fully as an Int, so "3.7" or an empty string gives null.
            p.isString -> p.asString.toIntOrNull()
            else -> null
        }
    }
}
