/*
 * Walks the first-run guided tour through all 16 steps and checks that Finish writes tour_seen
 * true to preferences.json. A second start then shows no dialog until Help reopens the tour at
 * step 1 with its shade.
 */
package land.nithi.life;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;

public class TourTest extends Driver {
    @Test
    public void firstLaunchWalksTheTourOnceAndHelpStartsItAgain() throws Exception {
        start();
        // Idling the main looper for 700 ms lets the delayed tour appear before the test looks for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull(find("GUIDED TOUR · 1 / 16"));
        assertNotNull(find("The canvas"));
        // The loop runs for steps 1 to 15 and presses Next once each, so 15 clicks reach step 16.
        for (int step = 1; step < 16; step++) click("Next");
        assertNotNull(find("GUIDED TOUR · 16 / 16"));
        click("Finish");
        assertTrue(new JSONObject(read("preferences.json")).getBoolean("tour_seen"));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(activity.activeDialog == null || !activity.activeDialog.isShowing());
        click("Help");
        assertNotNull(find("GUIDED TOUR · 1 / 16"));
        assertNotNull(activity.tourShade);
    }
}
