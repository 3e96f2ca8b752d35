/*
 * Plain data holder for one wearable event whose public fields are filled by Gson, which matches
 * JSON keys to field names; parseEvents turns a JSON array into a list of these.
 */
package com.pelvador.craze.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class EventWearableWrapper {
    public String name;
    public String imageUrl;
    public String description;
    public String idFromProvider;
    public String provider;
    public long categoryId;

    // Creates a list of events parsed from a JSON array.
    public static List<EventWearableWrapper> parseEvents(String json) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        Type type = new TypeToken<List<EventWearableWrapper>>() {}.getType();
        // A JSON element lacking a key leaves that String field null and categoryId 0; Gson
        // returns null for null or empty input.
        List<EventWearableWrapper> list = gson.fromJson(json, type);
        return list;
    }
}
