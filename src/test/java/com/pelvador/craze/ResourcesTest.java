package com.pelvador.craze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources reach its code through R and the application's Context. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appStringResolvesThroughContext() {
        assertEquals("Craze", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
