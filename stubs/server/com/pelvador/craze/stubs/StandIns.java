/* Starts the three loopback stand-ins (back-end, Foursquare, Google Places) for a test or the
 * start, and points the app's URL settings (system properties craze.api.url,
 * craze.foursquare.url, craze.places.url) at them; close() stops them and clears the settings. */
package com.pelvador.craze.stubs;

import java.io.IOException;

public final class StandIns implements AutoCloseable {

    public final BackendServer backend;
    public final FoursquareServer foursquare;
    public final PlacesServer places;

    private StandIns(BackendServer backend, FoursquareServer foursquare, PlacesServer places) {
        this.backend = backend;
        this.foursquare = foursquare;
        this.places = places;
    }

    public static StandIns start() throws IOException {
        StandIns s = new StandIns(BackendServer.start(), FoursquareServer.start(), PlacesServer.start());
        s.backend.setVenueSources(s.foursquare, s.places);
        System.setProperty("craze.api.url", s.backend.apiUrl());
        System.setProperty("craze.foursquare.url", s.foursquare.apiUrl());
        System.setProperty("craze.places.url", s.places.apiUrl());
        return s;
    }

    @Override
    public void close() {
        backend.stop();
        foursquare.stop();
        places.stop();
        System.clearProperty("craze.api.url");
        System.clearProperty("craze.foursquare.url");
        System.clearProperty("craze.places.url");
    }
}
