/*
 * Each test builds a fresh engine through board(), calls engine methods directly and reads public
 * fields such as generation, history, redos and outside. No activity is involved, so a failure
 * points at the engine alone.
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the jobs: stepping, chart size, history and copying. */
public class EngineTest {
    /**
     * Cells are passed as x,y pairs. The history is cleared after placing them so each test starts
     * with nothing to undo.
     */
    static LifeEngine board(boolean finite, int cols, int rows, int... cells) {
        LifeEngine engine = new LifeEngine();
        engine.configureBorders(finite, cols, rows);
        for (int i = 0; i < cells.length; i += 2) engine.set(cells[i], cells[i + 1], true);
        engine.history.clear();
        return engine;
    }

    @Test
    public void stepsAnInfiniteBoardAcrossItsEdges() {
        // A horizontal three-cell row straddling x 0 turns vertical. Its cell at (0,-1) lies
        // outside the 5×5 chart and is counted in outside.
        LifeEngine engine = board(false, 5, 5, -1, 0, 0, 0, 1, 0);
        engine.step(true);
        assertTrue(engine.alive(0, -1) && engine.alive(0, 0) && engine.alive(0, 1));
        assertEquals(3, engine.population());
        assertEquals(1, engine.outside.size());
        engine.step(true);
        assertFalse(engine.equilibrium);
        assertTrue(engine.alive(-1, 0));
    }

    @Test
    public void stepsAFiniteBoardWithAndWithoutWrap() {
        LifeEngine engine = board(true, 5, 5, 0, 0, 1, 0, 2, 0);
        // Without wrap, the row on the top edge loses the cell that would form above it and keeps
        // 2. With wrap, that cell appears on row 4.
        engine.wrap = false;
        engine.step(true);
        assertEquals(2, engine.population());
        engine.undo();
        engine.wrap = true;
        engine.step(true);
        assertTrue(engine.alive(1, 4) && engine.alive(1, 0) && engine.alive(1, 1));
        // A 2×2 block never changes, so a single step flags equilibrium.
        LifeEngine block = board(true, 5, 5, 1, 1, 1, 2, 2, 1, 2, 2);
        block.step(true);
        assertTrue(block.equilibrium);
    }

    @Test
    public void birthAtZeroNeedsAFiniteBoard() {
        LifeEngine infinite = board(false, 5, 5);
        // Birth at zero neighbours is refused without borders and, once set, blocks removing them.
        // Stepping an empty 5×5 board then fills all 25 cells.
        assertThrows(IllegalArgumentException.class, () -> infinite.configureRules(2, 3, 0));
        LifeEngine finite = board(true, 5, 5);
        finite.configureRules(2, 3, 0);
        assertThrows(IllegalArgumentException.class, () -> finite.configureBorders(false, 5, 5));
        finite.step(true);
        assertEquals(25, finite.population());
    }

    @Test
    public void chartSizeDropsOutsideCellsAndUndoRestoresThem() {
        // Setting 10×10 borders drops (200,5) and (-3,-3), leaving 1 cell. A width of 4 is
        // refused. One undo restores the unbounded board with both cells.
        LifeEngine engine = board(false, 10, 10, 2, 2, 200, 5, -3, -3);
        engine.configureBorders(true, 10, 10);
        assertEquals(1, engine.population());
        assertFalse(engine.alive(-3, -3));
        assertThrows(IllegalArgumentException.class, () -> engine.configureBorders(true, 4, 10));
        engine.undo();
        assertFalse(engine.borders);
        assertTrue(engine.alive(200, 5) && engine.alive(-3, -3));
    }

    @Test
    public void undoRedoAndBackWalkTheHistory() {
        LifeEngine engine = board(true, 10, 10, 1, 0, 1, 1, 1, 2);
        // Three steps reach generation 3, and back, undo and redo then move through the history. A
        // new edit followed by checkpoint empties redos.
        for (int i = 0; i < 3; i++) engine.step(true);
        engine.back();
        assertEquals(2, engine.generation);
        engine.undo();
        assertEquals(1, engine.generation);
        engine.redo();
        assertEquals(2, engine.generation);
        engine.set(5, 5, true);
        engine.checkpoint();
        assertTrue(engine.redos.isEmpty());
        // After 120 more checkpoints the history holds 96 entries, so older entries are discarded.
        for (int i = 0; i < 120; i++) engine.checkpoint();
        assertEquals(96, engine.history.size());
        // restart returns to generation 0 with the seed cells, not the later edit at (5,5).
        engine.restart();
        assertEquals(0, engine.generation);
        assertTrue(engine.alive(1, 0) && !engine.alive(5, 5));
    }

    @Test
    public void copiesSelectedLiveCellsUpToTheCap() {
        LifeEngine engine = board(false, 10, 10, 0, 0, 2, 0);
        // With nothing selected, copiedRows returns null. Three selected cells with a dead middle
        // copy as O.O.
        assertEquals(null, engine.copiedRows());
        engine.select(0, 0);
        engine.select(1, 0);
        engine.select(2, 0);
        assertEquals("O.O", engine.copiedRows()[0]);
        // Selecting (600,600) stretches the selection far beyond the copied area allowed, so
        // copiedRows throws.
        engine.select(600, 600);
        assertThrows(IllegalArgumentException.class, engine::copiedRows);
    }
}
