package com.pelvador.craze;

import com.pelvador.craze.tutorial.PickInterestsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the app from its launcher against the stand-ins, as a new user or,
 * with -Dcraze.start.user=returning, as the back-end's returning user; prints the texts shown and
 * writes target/start-&lt;user&gt;.png. A new user then logs in with Facebook, and the screen after
 * the log-in is shown and written to target/start-new-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("craze.start.user", "new");
        try (Harness app = Harness.open("returning".equals(user))) {
            System.out.println("Screen: " + app.top().getClass().getName());
            System.out.print(app.texts());
            System.out.println("PNG: " + app.screenshot("start-" + user));
            if (!"returning".equals(user)) {
                app.logIn();
                app.settle(() -> app.fragment() instanceof PickInterestsFragment);
                System.out.print(app.texts());
                System.out.println("PNG: " + app.screenshot("start-new-login"));
            }
        }
    }
}
