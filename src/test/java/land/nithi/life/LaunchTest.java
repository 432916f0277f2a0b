/*
 * Launches twice and checks the Default pattern at generation 0 with 48 live cells both times;
 * after switching to Phone.NARROW, the label PATTERN LIBRARY gives way to mixed-case Pattern
 * Library.
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends Driver {
    @Test
    public void launchesTheDefaultPulsarOnWideAndNarrowScreens() throws Exception {
        launch();
        assertEquals("Default", activity.title.getText().toString());
        assertTrue(stats(), stats().startsWith("GENERATION  0     Live cells  48 "));
        assertNotNull(find("PATTERN LIBRARY"));
        // The qualifiers change before the second launch() so that launch runs on the narrow
        // screen.
        RuntimeEnvironment.setQualifiers(Phone.NARROW);
        launch();
        assertEquals("Default", activity.title.getText().toString());
        assertTrue(stats(), stats().startsWith("GENERATION  0     Live cells  48 "));
        assertNull(find("PATTERN LIBRARY"));
        assertNotNull(find("Pattern Library"));
    }
}
