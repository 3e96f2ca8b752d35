/*
 * Flat, public-field snapshot of an event for wearable use: the constructor copies the three parts
 * of the event's Id and its display fields, storing the provider as its toString text so every
 * field is a plain type.
 */
package com.pelvador.craze.entities.wearable;

import com.pelvador.craze.entities.Id;

public class EventWearableWrapper {

    // Id - START
    public long id2;
    public String idFromProvider;
    public String provider;
    // Id - END

    public String name;
    public String description;
    public String imageUrl;
    public long categoryId;


    public EventWearableWrapper(Id eventId, String name, String description, String imageUrl, long categoryId) {
        this.id2 = eventId.getId2();
        this.idFromProvider = eventId.getIdFromProvider();
        this.provider = eventId.getProvider().toString();

        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.categoryId = categoryId;
    }
}
