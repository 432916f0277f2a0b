/*
 * Drives the activity through Driver and checks what the file jobs leave on disk and on screen.
 * The jobs are the pattern library, named canvases in the library folder, picker-based import and
 * export, the saved theme, and the autosaved canvas and session. Assertions read files back from
 * the app's files and cache directories. Failure dialogs are checked and dismissed through
 * error().
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs that write files: patterns, canvases, import and export, theme and autosave. */
public class FilesTest extends Driver {
    /**
     * Folder under the app's files directory where canvases and patterns saved by name are
     * expected.
     */
    File library() {
        return new File(activity.getFilesDir(), "Conway Game of Life Canvases");
    }

    /**
     * Checks the shared failure dialog shows this message, then closes it so later clicks reach
     * the screen.
     */
    void error(String message) {
        assertNotNull(find("Could not complete action"));
        assertNotNull(find(message));
        click("Close");
    }

    @Test
    public void savesTheSelectionToThePatternLibrary() throws Exception {
        launch();
        // A Shift drag selects three live cells on row 43, which save as the single row OOO.
        stroke(75, 43, 77, 43, KeyEvent.META_SHIFT_ON);
        click("Save to Pattern Library");
        type("Pattern name", " ");
        click("Save");
        error("Enter a name.");
        type("Pattern name", "Row");
        click("Save");
        assertEquals("[{\"name\":\"Row\",\"rows\":[\"OOO\"]}]", read("patterns.json"));
        assertTrue(new File(library(), "Row.pattern.json").exists());
        assertNotNull(find("Saved"));
        click("Save to Pattern Library");
        type("Pattern name", "Row");
        click("Save");
        error("That pattern name exists.");
        click("Cancel");
        // The saved pattern now appears in the library. Placing it at (20,20) adds its 3 cells to
        // the default 48, giving 51.
        click("Row");
        touch(MotionEvent.ACTION_DOWN, 20, 20, 0);
        assertEquals(51, activity.engine.population());
        // The relaunch shows the pattern is read back from disk.
        launch();
        assertNotNull(find("Row"));
    }

    @Test
    public void savesAndLoadsCanvasesAskingBeforeUnsavedChangesGo() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        type("Name", "");
        click("Save");
        error("Enter a canvas name.");
        // The slash becomes an underscore in the file name, while the title keeps the name as
        // typed.
        type("Name", "Pulsar/1");
        click("Save");
        assertTrue(new File(library(), "Pulsar_1.life.json").exists());
        assertEquals("Pulsar/1", activity.title.getText().toString());
        // One step makes the canvas differ from its save, so Save Canvas offers the same or a new
        // canvas. Saving to the same file records generation 1.
        key(KeyEvent.KEYCODE_PERIOD, 0);
        click("Save Canvas");
        click("Save as New Canvas");
        click("Save");
        error("That name exists. Choose another or load it to overwrite.");
        click("Cancel");
        click("Save Canvas");
        click("Save to Same Canvas");
        assertEquals(1, new JSONObject(read("Conway Game of Life Canvases/Pulsar_1.life.json")).getInt("generation"));
        key(KeyEvent.KEYCODE_PERIOD, 0);
        key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
        assertNotNull(find("Save your canvas changes?"));
        click("Discard");
        click("Pulsar_1");
        assertEquals(1, activity.engine.generation);
        key(KeyEvent.KEYCODE_PERIOD, 0);
        // Back with unsaved changes asks first, and the activity finishes only after Discard.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click("Discard");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importsAndExportsDocumentsUpTo100By100() throws Exception {
        launch();
        File exported = new File(activity.getCacheDir(), "Default.life.json");
        click("Export");
        // The export target is in the cache. The 48 cells of the default board are written as
        // live_cells.
        Intent picker = pick(Uri.fromFile(exported));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Canvas saved.", status());
        assertEquals(48, new JSONObject(read("../cache/Default.life.json")).getJSONArray("live_cells").length());
        key(KeyEvent.KEYCODE_PERIOD, 0);
        click("Import");
        click("Discard");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(Uri.fromFile(exported)).getAction());
        assertEquals("Canvas loaded.", status());
        assertEquals(0, activity.engine.generation);
        File large = new File(activity.getCacheDir(), "large.life.json");
        // A document 101 columns wide is refused on import. After a 101-wide chart is set, Export
        // refuses too and starts no picker.
        write(large, "{\"rows\":101,\"cols\":5}");
        click("Import");
        pick(Uri.fromFile(large));
        error("This canvas exceeds 100 × 100. Please import a smaller canvas.");
        click("Specify Chart Size");
        type("Width (columns)", "101");
        click("Apply");
        click("Export");
        error("This canvas exceeds 100 × 100. Please choose a smaller canvas. Save Canvas keeps the whole canvas locally.");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void keepsTheChosenThemeOnBothScreens() throws Exception {
        launch();
        ((Spinner) find("Dark").getParent()).setSelection(1);
        idle();
        assertEquals("Light", new JSONObject(read("preferences.json")).getString("theme"));
        assertEquals(Color.WHITE, MainActivity.INK);
        // The narrow layout reaches the theme through the menu, and Sepia must persist across the
        // relaunch.
        RuntimeEnvironment.setQualifiers(Phone.NARROW);
        launch();
        menu("Theme");
        click("Sepia");
        launch();
        assertEquals("Sepia", activity.theme);
        assertEquals(Color.rgb(245, 234, 211), MainActivity.INK);
    }

    @Test
    public void autosavesEveryChangeAndPausesWhenLeft() throws Exception {
        launch();
        // One step writes canvas.life.json and session.json. The relaunch resumes at generation 1
        // with the populations 48 then 56.
        key(KeyEvent.KEYCODE_PERIOD, 0);
        assertEquals(1, new JSONObject(read("canvas.life.json")).getInt("generation"));
        assertTrue(new JSONObject(read("session.json")).has("saved"));
        launch();
        assertEquals(1, activity.engine.generation);
        assertEquals(new JSONArray("[48,56]").toString(), new JSONArray(activity.engine.populationSeries()).toString());
        click("▶  Start");
        // Pausing the activity while a run is going stops it, as the stats line shows.
        controller.pause();
        assertTrue(stats().endsWith("Paused"));
    }
}
