/*
 * Holds one category as Gson maps it: a numeric id, a colour stored as an int, a name, two picture
 * URLs, and the lists of events and recategorization requests tied to it. The one-argument
 * constructor builds a reference that carries only the id and leaves every other field at its
 * default.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category {

    @SerializedName("Id")
    private long id;

    /**
     * The colour is kept as a plain int with no conversion, so its format is whatever the JSON
     * Color member carries.
     */
    @SerializedName("Color")
    private int color;

    @SerializedName("Name")
    private String name;

    @SerializedName("CoverPictureUrl")
    private String coverPictureUrl;

    @SerializedName("PictureUrl")
    private String pictureUrl;

    /**
     * Both lists stay null unless the payload includes them. The getters return the list itself,
     * so a caller that modifies it changes this object's list.
     */
    @SerializedName("Events")
    private List<Event> events;

    @SerializedName("RecategorizationRequests")
    private List<RecategorizationRequest> recategorizationRequests;
    
    public Category() {}

    public Category(long id) {
        this();
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public String getCoverPictureUrl() {
        return coverPictureUrl;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<RecategorizationRequest> getRecategorizationRequests(){
        return recategorizationRequests;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCoverPictureUrl(String coverPictureUrl) {
        this.coverPictureUrl = coverPictureUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
    
    public void setRecategorizationRequests(List<RecategorizationRequest> recategorizationRequests){
    	this.recategorizationRequests = recategorizationRequests;
    }
}
