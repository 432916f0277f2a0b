/*
 * Checks, through the Driver helpers, that picking a document tree from the Data Folder menu item
 * redirects storage. Saved canvases and patterns are expected as .life.json and .pattern.json
 * files in that folder. A pattern file written there by other means is expected to appear after a
 * fresh launch.
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;

public class DataFolderTest extends Driver {
    @Test
    public void theChosenFolderKeepsCanvasesAndPatternsAcrossLaunches() throws Exception {
        // The tree is installed before launch. The real directory is resolved afterwards, because
        // folder needs the running activity.
        Uri tree = FolderProvider.install();
        launch();
        File folder = FolderProvider.folder(activity);
        menu("Data Folder");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tree).getAction());
        assertEquals("Using shared canvas folder.", status());

        click("Save Canvas");
        type("Name", "Shared");
        click("Save");
        assertTrue(new File(folder, "Shared.life.json").exists());
        // Period steps one generation, so the canvas no longer matches its save and Load Canvas
        // asks about unsaved changes, which Discard answers. Generation 0 after loading shows the
        // saved state came back.
        key(KeyEvent.KEYCODE_PERIOD, 0);
        click("Load Canvas");
        click("Discard");
        click("Shared");
        assertEquals("Shared", activity.title.getText().toString());
        assertEquals(0, activity.engine.generation);

        // Shift with right arrow extends a selection from the cursor, giving Save to Pattern
        // Library something to store.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
        click("Save to Pattern Library");
        type("Pattern name", "Pair");
        click("Save");
        assertTrue(new File(folder, "Pair.pattern.json").exists());

        // This file is written straight to disk, so it can only appear if the relaunched activity
        // reads the chosen folder again.
        write(new File(folder, "Other.pattern.json"), "{\"name\":\"Other\",\"grid\":[[1,1]]}");
        launch();
        assertNotNull(find("Other"));
    }
}
