package com.pelvador.craze;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch's start (README): opens the phone app as AppStart does (a new user, or with
 * -Dcraze.start.user=returning the back-end's returning user) on a phone whose last location fix
 * is in Utrecht, then the watch's Recommendations beside it on a round watch screen. The watch
 * asks the phone for recommendations through the Wearable stand-in; prints the texts shown and
 * writes target/watch-&lt;user&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WatchStart {
    public static final double[] UTRECHT = {52.0907, 5.1214};

    @Test
    public void start() throws Exception {
        String user = System.getProperty("craze.start.user", "new");
        try (Harness app = openPhoneAt(UTRECHT, "returning".equals(user))) {
            Recommendations watch = openWatch(app);
            System.out.println("Screen: " + watch.getClass().getName());
            System.out.print(app.texts());
            System.out.println("PNG: " + app.screenshot("watch-" + user));
        }
    }

    /** Opens the phone app on a phone whose last location fix is the given place. */
    public static Harness openPhoneAt(double[] place, boolean returningUser) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return Harness.open(returningUser);
    }

    /** Opens Recommendations on a round watch screen and waits until the phone's answer shows. */
    public static Recommendations openWatch(Harness app) {
        RuntimeEnvironment.setQualifiers("w227dp-h227dp-round-watch");
        Recommendations watch = (Recommendations) app.openIntent(new Intent(app.top(), Recommendations.class));
        app.settle(() -> app.view(R.id.loader).getVisibility() == View.GONE);
        return watch;
    }
}
