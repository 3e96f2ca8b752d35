/*
 * Gson deserializer that turns a JSON object with lat and lng members into a Maps LatLng, falling
 * back to 0 for any coordinate it cannot read.
 */
package com.pelvador.craze.entities.typeadapters;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LocationDeserializer implements JsonDeserializer<LatLng> {
    @Override
    public LatLng deserialize(JsonElement jElement, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jLocation = jElement.getAsJsonObject();
        double latitude = 0d;
        double longitude = 0d;
        // A missing member makes get return null and getAsDouble throw NullPointerException;
        // values read before that are kept, so a missing lng yields (lat, 0) and a missing lat
        // yields (0, 0).
        try {
            latitude = jLocation.get("lat").getAsDouble();
            longitude = jLocation.get("lng").getAsDouble();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        LatLng location = new LatLng(latitude, longitude);
        return location;

    }
}
