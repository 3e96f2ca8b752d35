/*
 * Gson serializer that writes a LatLng as a JSON object with lat and lng members.
 */
package com.pelvador.craze.entities.typeadapters;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<LatLng> {

    @Override
    public JsonElement serialize(LatLng location, Type type, JsonSerializationContext context) {
        JsonObject jLocation = new JsonObject();
        // Coordinates are written as JSON strings, e.g. 12.5 becomes "12.5"; Gson's getAsDouble
        // parses such strings, so LocationDeserializer can read this output back.
        jLocation.addProperty("lat", String.valueOf(location.latitude));
        jLocation.addProperty("lng", String.valueOf(location.longitude));
        return jLocation;
    }
}
