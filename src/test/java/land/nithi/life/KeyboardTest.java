/*
 * Tests keyboard handling on the board via Driver. Keys must reach the board after a tap even when
 * a text field held focus. Shift with drags or arrows builds a selection that Enter, Space and the
 * delete keys edit. Ctrl+C and Ctrl+V go through the system clipboard using a life-pattern prefix.
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import org.junit.Test;

public class KeyboardTest extends Driver {
    /**
     * Copies the window's current focus into the shadow activity after a focus change, so both
     * report the same focused view.
     */
    void syncFocus() {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
    }

    @Test
    public void touchingTheBoardTakesTheKeysBackFromRandomPercent() throws Exception {
        // Touch mode is on, as on a phone, so focus follows taps rather than key presses.
        new Instrumentation().setInTouchMode(true);
        launch();
        assertTrue(activity.board.isInTouchMode());
        activity.densityInput.requestFocus();
        syncFocus();
        activity.densityInput.setText("40");
        // After a tap on the board, the period steps a generation instead of going to the density
        // field.
        stroke(70, 45, 70, 45, 0);
        syncFocus();
        key(KeyEvent.KEYCODE_PERIOD, 0);
        assertEquals(1, activity.engine.generation);
    }

    @Test
    public void selectsWithShiftAndEditsTheSelectionWithKeys() throws Exception {
        launch();
        LifeEngine engine = activity.engine;
        stroke(10, 10, 12, 10, KeyEvent.META_SHIFT_ON);
        assertEquals("Selected 3 cells.", status());
        // Enter fills the 3 selected cells, forward delete clears them and Space fills them again.
        key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals(51, engine.population());
        key(KeyEvent.KEYCODE_FORWARD_DEL, 0);
        assertEquals(48, engine.population());
        key(KeyEvent.KEYCODE_SPACE, 0);
        assertEquals(51, engine.population());
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(engine.selection().isEmpty());
        int x = engine.cursorX;
        // Right moves the cursor one cell. Shift+Down then selects the cursor's cell and the one
        // below it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON);
        assertEquals(x + 1, engine.cursorX);
        assertEquals(2, engine.selection().size());
        key(KeyEvent.KEYCODE_DEL, 0);
        find("Unselect").requestFocus();
        syncFocus();
        // With the Unselect button focused, Enter presses that button, so the count stays 51 and
        // the selection empties.
        key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals(51, engine.population());
        assertTrue(engine.selection().isEmpty());
    }

    @Test
    public void copiesTheSelectionAndPastesItAtTheCursor() throws Exception {
        launch();
        LifeEngine engine = activity.engine;
        stroke(75, 43, 78, 43, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The 4-cell selection, whose last cell is dead, copies as OOO. behind the life-pattern:
        // prefix.
        assertEquals("life-pattern:[\"OOO.\"]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
        // The pasted row spans x-2 to x+1 around the cursor, adding 3 cells to give 51.
        int x = engine.cursorX, y = engine.cursorY;
        assertEquals(51, engine.population());
        assertTrue(engine.alive(x - 2, y) && engine.alive(x, y) && !engine.alive(x + 1, y));
    }
}
