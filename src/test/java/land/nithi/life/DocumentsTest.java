/*
 * Calls Documents directly on LifeEngine boards built by EngineTest.board, with no activity
 * running. Save output is parsed back as JSONObject. Faults are made by editing one field of an
 * otherwise valid saved document through with().
 */
package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The JSON file format: what save writes, what load refuses and keeps, and matchesSaved. */
public class DocumentsTest {
    @Test
    public void savesACroppedGridAndMarksOversizeCanvases() throws Exception {
        // Only (10,3) and (12,3) are live. Their 3×1 bounding box comes out as a 5×5 grid whose
        // first row starts at the left cell.
        LifeEngine engine = EngineTest.board(false, 10, 10, 10, 3, 12, 3);
        JSONObject saved = new JSONObject(Documents.save(engine));
        assertEquals(5, saved.getInt("cols"));
        assertEquals(5, saved.getInt("rows"));
        assertEquals("[1,0,1,0,0]", saved.getJSONArray("grid").getJSONArray(0).toString());
        assertTrue(saved.getBoolean("v2_compatible"));
        // Adding (700,3) widens the live span to 691 columns. The save then reports 512 columns,
        // turns v2_compatible off and lists the three cells in live_cells.
        engine.set(700, 3, true);
        saved = new JSONObject(Documents.save(engine));
        assertFalse(saved.getBoolean("v2_compatible"));
        assertEquals(512, saved.getInt("cols"));
        assertEquals(3, saved.getJSONArray("live_cells").length());
        // A bounded board 101 columns wide is also marked not v2_compatible, though it holds no
        // live cells.
        assertFalse(new JSONObject(Documents.save(EngineTest.board(true, 101, 5))).getBoolean("v2_compatible"));
    }

    /**
     * Overwrites the top-level keys named in fields and keeps every other key, so a test can
     * change one thing in a valid document.
     */
    static String with(String document, String fields) throws JSONException {
        JSONObject merged = new JSONObject(document), changes = new JSONObject(fields);
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, changes.get(key));
        }
        return merged.toString();
    }

    @Test
    public void loadRefusesBadDimensionsSpeedCellsCoordinatesAndRules() throws Exception {
        String good = Documents.save(EngineTest.board(true, 5, 5, 1, 1));
        // birth_count 0 loads here because the saved board is bounded. The last fault pairs it
        // with borders false and must throw.
        Documents.load(new LifeEngine(), with(good, "{\"rules\":{\"birth_count\":0}}"));
        // Each fault must throw on its own: a width of 3, native_rows above 512, speed 0.05, a
        // string cell, a fractional or huge coordinate, survival min above max, and birth at zero
        // without borders.
        for (String fault : new String[] {"{\"cols\":3}", "{\"native_rows\":513}", "{\"speed\":0.05}", "{\"grid\":[[0,0,0,0,0],[0,0,0,0,0],[0,0,0,0,0],[0,0,0,0,0],[0,0,0,0,\"1\"]]}",
                "{\"live_cells\":[[1.5,1]]}", "{\"live_cells\":[[2000000000,1]]}", "{\"rules\":{\"survival_min\":4,\"survival_max\":3}}", "{\"borders\":false,\"rules\":{\"birth_count\":0}}"})
            assertThrows(fault, JSONException.class, () -> Documents.load(new LifeEngine(), with(good, fault)));
    }

    @Test
    public void keepsAValidPopulationHistoryAndClearsABadOne() throws Exception {
        LifeEngine engine = EngineTest.board(true, 5, 5, 1, 1);
        String document = Documents.save(engine);
        // The stored [4,3,2] keeps its earlier entries, but its last entry becomes 1, the loaded
        // board's own population.
        Documents.load(engine, with(document, "{\"population_history\":[4,3,2]}"));
        assertEquals("[4, 3, 1]", java.util.Arrays.toString(engine.populationSeries()));
        // One negative count makes the whole history fall back to just the current population.
        Documents.load(engine, with(document, "{\"population_history\":[4,-1]}"));
        assertEquals("[1]", java.util.Arrays.toString(engine.populationSeries()));
    }

    @Test
    public void roundTripsBoundedAndUnboundedBoards() throws Exception {
        // One bounded 7×9 board and one unbounded board with a cell at x -5. Each is stepped once
        // under rules 1, 4, 3, so generation, rules, name and seed cells all have to survive the
        // round trip.
        for (LifeEngine engine : new LifeEngine[] {EngineTest.board(true, 7, 9, 0, 0, 6, 8), EngineTest.board(false, 8, 8, -5, 2, 1, 1, 1, 2, 1, 3)}) {
            engine.configureRules(1, 4, 3);
            engine.step(true);
            engine.name = "Trip";
            LifeEngine loaded = new LifeEngine();
            Documents.load(loaded, Documents.save(engine));
            assertEquals(engine.live(), loaded.live());
            assertEquals(engine.initialLive(), loaded.initialLive());
            assertEquals(engine.borders, loaded.borders);
            assertEquals(1, loaded.generation);
            assertEquals(4, loaded.survivalMax);
            assertEquals("Trip", loaded.name);
            // Saving the loaded engine must give identical text, so nothing saved is lost or
            // altered by load.
            assertEquals(Documents.save(engine), Documents.save(loaded));
        }
    }

    @Test
    public void matchesSavedIgnoresAMissingHistory() throws Exception {
        LifeEngine engine = EngineTest.board(false, 5, 5, 1, 1);
        JSONObject saved = new JSONObject(Documents.save(engine));
        // With population_history removed, the document still matches the unchanged engine.
        // Setting (2,2) then makes it differ.
        saved.remove("population_history");
        assertTrue(Documents.matchesSaved(engine, saved.toString()));
        engine.set(2, 2, true);
        assertFalse(Documents.matchesSaved(engine, saved.toString()));
    }
}
