package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

/**
 * Tag as sent by the server inside an EventTag.
 */
public class Tag {

    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
