/*
 * Exercises the on-screen jobs through Driver's gestures, keys and clicks, asserting on the
 * activity's engine and views. Tests start from the default board of 48 live cells, so counts such
 * as 51 or 53 are that board plus the cells a test draws or places. The overridden launch re-reads
 * the engine because each launch builds a new activity.
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs on the screen: draw, view, patterns, run, history, generate, rules and chart size. */
public class JobsTest extends Driver {
    /**
     * The current activity's engine, refreshed by every launch.
     */
    LifeEngine engine;

    @Override
    MainActivity launch() throws Exception {
        super.launch();
        engine = activity.engine;
        return activity;
    }

    @Test
    public void drawsStrokesThatUndoInOneStepAndBecomeTheSeed() throws Exception {
        launch();
        // Dragging from (60,40) to (64,42) draws 5 cells, 48 + 5 = 53, including in-between cells
        // such as (61,41) and (63,42).
        stroke(60, 40, 64, 42, 0);
        assertEquals(53, engine.population());
        assertTrue(engine.alive(61, 41) && engine.alive(63, 42));
        touch(MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Adding a second and third finger makes this a multi-finger gesture, so nothing is drawn
        // at (10,10).
        finger(1);
        finger(2);
        touch(MotionEvent.ACTION_UP, 10, 10, 0);
        assertEquals(53, engine.population());
        // E switches to erasing, so a one-cell stroke clears (60,40). The first undo restores that
        // cell, and the second removes the whole first stroke at once.
        key(KeyEvent.KEYCODE_E, 0);
        stroke(60, 40, 60, 40, 0);
        assertFalse(engine.alive(60, 40));
        click("Undo");
        assertTrue(engine.alive(60, 40));
        click("Undo");
        assertEquals(48, engine.population());
        click("Redo");
        // After a step, Reset Gen 0 brings back 53 cells, showing the drawn strokes became part of
        // generation 0.
        key(KeyEvent.KEYCODE_PERIOD, 0);
        click("Reset Gen 0");
        assertEquals(53, engine.population());
    }

    @Test
    public void pansZoomsFitsAndHidesTheGrid() throws Exception {
        launch();
        MainActivity.BoardView board = activity.board;
        float ox = board.ox, scale = board.scale;
        click("Pan");
        stroke(70, 45, 73, 45, 0);
        // Two 3-cell drags, one in Pan mode and one with Alt held, move ox by 6 cells in total and
        // draw nothing.
        key(KeyEvent.KEYCODE_H, 0);
        stroke(70, 45, 73, 45, KeyEvent.META_ALT_ON);
        assertEquals(ox + 6 * scale, board.ox, .01);
        assertEquals(48, engine.population());
        // + takes zoom from 100% to 120%. The minus key, the equals key and the − button then
        // leave the scale where it began.
        click("+");
        assertEquals("120%", activity.zoom.getText().toString());
        key(KeyEvent.KEYCODE_MINUS, 0);
        key(KeyEvent.KEYCODE_EQUALS, 0);
        click("−");
        assertEquals(scale, board.scale, .01);
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        long now = SystemClock.uptimeMillis();
        // One mouse wheel step with VSCROLL 1 sets zoom to 115%.
        board.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals("115%", activity.zoom.getText().toString());
        key(KeyEvent.KEYCODE_F, 0);
        // F fits the view so that 29 cells span the board's shorter side.
        assertEquals(Math.min(board.getWidth(), board.getHeight()) / 29f, board.scale, .01);
        click("Fit");
        click("Grid");
        assertFalse(activity.showGrid);
    }

    @Test
    public void placesLibraryPatternsOnBothScreens() throws Exception {
        launch();
        click("Glider");
        // The touch places the 5-cell Glider, giving 53. The second finger places nothing more,
        // and pending is cleared after placing.
        touch(MotionEvent.ACTION_DOWN, 20, 20, 0);
        finger(1);
        assertEquals(53, engine.population());
        assertNull(activity.pending);
        // The Acorn row is the label's grandparent. Enter on it arms a preview rather than
        // placing, and Escape drops it.
        View acorn = (View) find("Acorn").getParent().getParent();
        acorn.requestFocus();
        acorn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Move the preview and click to place Acorn. Esc cancels.", status());
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertNull(activity.pending);
        // On the narrow screen the library sits behind a Pattern Library button. Picking Block
        // leaves pending with 2 entries.
        RuntimeEnvironment.setQualifiers(Phone.NARROW);
        launch();
        click("Pattern Library");
        click("Block  ·  Built-in");
        assertEquals(2, activity.pending.length);
    }

    @Test
    public void runsStepsAndReportsEquilibrium() throws Exception {
        launch();
        click("▶  Start");
        assertTrue(stats().endsWith("Running"));
        // Letting 500 ms pass on the looper while running gives one generation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, engine.generation);
        click("■  Stop");
        click("Step");
        assertEquals(2, engine.generation);
        // populationSeries has one entry per generation, 0 through 2.
        assertEquals(3, engine.populationSeries().length);
        ViewGroup duration = (ViewGroup) activity.tempo.getParent();
        ((SeekBar) duration.getChildAt(1)).setProgress(100);
        assertEquals(1.0, engine.speed, 1e-9);
        assertEquals("Duration (seconds) · 1.00", activity.tempo.getText().toString());
        // wrapSwitch stays disabled on the unbounded default board, unlike after a finite chart
        // size is set.
        assertFalse(activity.wrapSwitch.isEnabled());
        menu("Clear");
        // A cleared board never changes, so a run reports equilibrium, and stopping adds the
        // Paused prefix.
        click("▶  Start");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Equilibrium reached", status());
        click("■  Stop");
        assertEquals("Paused · Equilibrium reached", status());
    }

    @Test
    public void undoesRedoesGoesBackAndResets() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_PERIOD, 0);
        key(KeyEvent.KEYCODE_PERIOD, 0);
        click("Back");
        assertEquals(1, engine.generation);
        // Ctrl+Z and Ctrl+Y act as Undo and Redo. Ctrl+R resets to generation 0 with the 48 seed
        // cells.
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals(0, engine.generation);
        key(KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
        click("Redo");
        assertEquals(2, engine.generation);
        key(KeyEvent.KEYCODE_R, KeyEvent.META_CTRL_ON);
        assertEquals(0, engine.generation);
        assertEquals(48, engine.population());
    }

    @Test
    public void generatesAtTheRandomDensityAndClears() throws Exception {
        launch();
        type("Random %", "100");
        // At 100% every visible cell comes alive, so the population equals entries 2 and 3 of
        // visibleRegion multiplied.
        int[] screen = activity.board.visibleRegion();
        click("Generate");
        assertEquals(screen[2] * screen[3], engine.population());
        assertEquals("Generated Generation 0.", status());
        click("Specify Chart Size");
        // On a 10×8 chart, Generate fills all 80 cells.
        type("Width (columns)", "10");
        type("Height (rows)", "8");
        click("Apply");
        click("Generate");
        assertEquals(80, engine.population());
        // A non-number puts 25 back in the field instead of failing.
        type("Random %", "many");
        click("Generate");
        assertEquals("25", activity.densityInput.getText().toString());
        menu("Clear");
        assertEquals(0, engine.population());
        assertEquals("Canvas cleared.", status());
    }

    @Test
    public void editsTheRulesAndRefusesInvalidCounts() throws Exception {
        launch();
        click("Edit Rules");
        // Survival 1–4 with birth 2 shows in rulesText. Reset to Classic Conway restores 2 and 3.
        // A minimum of 5 is refused and leaves survivalMin at 2.
        type("Survival minimum", "1");
        type("Survival maximum", "4");
        type("Birth count", "2");
        click("Apply");
        assertEquals("Birth: 2 neighbors.\nSurvival: 1–4 neighbors.", activity.rulesText.getText().toString());
        click("Edit Rules");
        click("Reset to Classic Conway");
        click("Apply");
        assertEquals(2, engine.survivalMin);
        assertEquals(3, engine.birthCount);
        click("Edit Rules");
        type("Survival minimum", "5");
        click("Apply");
        assertNotNull(find("Could not complete action"));
        assertEquals(2, engine.survivalMin);
    }

    @Test
    public void setsAFiniteOrInfiniteChartSize() throws Exception {
        launch();
        click("Specify Chart Size");
        type("Width (columns)", "20");
        // A 20×512 chart leaves no live cells and enables wrap, and Undo brings the 48 back.
        type("Height (rows)", "512");
        click("Apply");
        assertTrue(stats(), stats().contains("Canvas: 20 × 512"));
        assertEquals(0, engine.population());
        assertTrue(activity.wrapSwitch.isEnabled());
        click("Undo");
        assertEquals(48, engine.population());
        click("Specify Chart Size");
        // A width of 4 is refused, and Infinite switches back to an unbounded chart.
        type("Width (columns)", "4");
        click("Apply");
        assertNotNull(find("Could not complete action"));
        click("Close");
        click("Infinite");
        assertTrue(stats(), stats().contains("Canvas: Infinite"));
    }
}
