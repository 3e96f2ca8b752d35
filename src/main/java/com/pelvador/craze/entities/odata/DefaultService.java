/*
 * Gives the program one typed client for an OData service built on Restlet's Service. Each model
 * class gets an addEntity overload that sends an instance to its own entity set, and a
 * create…Query method that builds a Query typed to that class. All calls go through the inherited
 * Service, rooted at the URI fixed in the constructor, so every entity set path below is resolved
 * against that root. Java picks the overload from the argument's static type, and that choice
 * alone decides which entity set receives the entity.
 */
package com.pelvador.craze.entities.odata;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Attendance;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Category;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Comment;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Event;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Friendship;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Picture;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.RecategorizationRequest;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.User;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Venue;

import org.restlet.ext.odata.Query;
import org.restlet.ext.odata.Service;

public class DefaultService extends Service {
    public DefaultService() {
        // The service root is a fixed literal, and no constructor takes it as a parameter, so
        // pointing the client at another host or API version means changing this string.
        super("http://203.0.113.1:8083/api/v2");
    }

    public void addEntity(Attendance attendance) throws Exception {
        // Each entity set name starts with a slash and is paired with its model class by hand. A
        // wrong name here sends the entity to a different collection with no compile error.
        addEntity("/Attendances", attendance);
    }

    /**
     * uriSubPart is passed through unchanged as the query path, and the class argument sets the
     * type each returned entry is read into.
     */
    public Query<Attendance> createAttendanceQuery(String uriSubPart) {
        return createQuery(uriSubPart, Attendance.class);
    }

    public void addEntity(Category category) throws Exception {
        addEntity("/Categories", category);
    }

    public Query<Category> createCategoryQuery(String uriSubPart) {
        return createQuery(uriSubPart, Category.class);
    }

    public void addEntity(Comment comment) throws Exception {
        addEntity("/Comments", comment);
    }

    public Query<Comment> createCommentQuery(String uriSubPart) {
        return createQuery(uriSubPart, Comment.class);
    }

    public void addEntity(Event event) throws Exception {
        addEntity("/Events", event);
    }

    public Query<Event> createEventQuery(String uriSubPart) {
        return createQuery(uriSubPart, Event.class);
    }

    public void addEntity(Friendship friendship) throws Exception {
        addEntity("/Friendships", friendship);
    }

    public Query<Friendship> createFriendshipQuery(String uriSubPart) {
        return createQuery(uriSubPart, Friendship.class);
    }

    public void addEntity(Log log) throws Exception {
        addEntity("/Logs", log);
    }

    public Query<Log> createLogQuery(String uriSubPart) {
        return createQuery(uriSubPart, Log.class);
    }

    public void addEntity(Picture picture) throws Exception {
        addEntity("/Pictures", picture);
    }

    public Query<Picture> createPictureQuery(String uriSubPart) {
        return createQuery(uriSubPart, Picture.class);
    }

    public void addEntity(User user) throws Exception {
        addEntity("/Users", user);
    }

    public Query<User> createUserQuery(String uriSubPart) {
        return createQuery(uriSubPart, User.class);
    }

    public void addEntity(Venue venue) throws Exception {
        addEntity("/Venues", venue);
    }

    public Query<Venue> createVenueQuery(String uriSubPart) {
        return createQuery(uriSubPart, Venue.class);
    }

    public void addEntity(RecategorizationRequest recategorizationRequest) throws Exception {
        addEntity("/RecategorizationRequests", recategorizationRequest);
    }
    
    /**
     * Each query factory fixes only the result type, and the caller's uriSubPart decides which
     * path is read. Nothing checks that the path actually returns RecategorizationRequest entries.
     */
    public Query<RecategorizationRequest> createRecategorizationRequestQuery(String uriSubPart) {
    	return createQuery(uriSubPart, RecategorizationRequest.class);
    }

}
