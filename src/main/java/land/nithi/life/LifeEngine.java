/*
 * Holds the state of a Life-like automaton: a cols×rows byte grid, plus a set of live cells beyond
 * the grid when the canvas is unbounded, with adjustable survival and birth counts. Each editing
 * or configuring method takes a checkpoint first, so undo and redo can swap whole Snapshots
 * between the history and redos deques. step counts the neighbours of every live cell in a map,
 * then rebuilds the grid and outside set through set. A generation-zero seed lets restart and
 * initialLive return to the starting state, and a capped series records population per generation.
 */
package land.nithi.life;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/** In-memory Conway state, including finite/infinite editing, selection, and undo/redo time controls. */
public final class LifeEngine {
    /**
     * Immutable coordinate used as a hash key; it may lie outside the grid.
     */
    public static final class Cell {
        public final int x, y;

        public Cell(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Cell cell && cell.x == x && cell.y == y;
        }

        @Override
        public int hashCode() {
            // Mixes both coordinates with large multipliers and XOR, so equal cells always hash
            // equally, as equals requires.
            return x * 73856093 ^ y * 19349663;
        }
    }

    /**
     * cells is indexed y * cols + x, so changing cols or rows needs a new array, as
     * configureBorders and restore provide.
     */
    public int cols = 160, rows = 100;
    public int cursorX = 80, cursorY = 50;
    public int survivalMin = 2, survivalMax = 3, birthCount = 3;
    /**
     * Each byte is 0 or 1; population sums the bytes directly.
     */
    public byte[] cells = new byte[cols * rows];
    /**
     * borders true means a finite canvas on which valid rejects off-grid coordinates; step reads
     * wrap only when borders is true.
     */
    public boolean borders, wrap = true;
    public long generation;
    public boolean equilibrium;
    public double speed = 2.0;
    public String name = "Default";
    /**
     * Live cells beyond the grid; set can add them only while borders is false.
     */
    public HashSet<Cell> outside = new HashSet<>();
    public Snapshot seed;
    public HashSet<Cell> selectedOutside = new HashSet<>();
    /**
     * Grid indices depend on cols, so anything that changes the grid shape calls unselect.
     */
    public final HashSet<Integer> selected = new HashSet<>();
    public static final int POPULATION_LIMIT = 2048;
    /**
     * The last entry is treated as stale: populationSeries always replaces it with the current
     * population.
     */
    public ArrayList<Integer> populationHistory = new ArrayList<>(Collections.singletonList(0));
    public final ArrayDeque<Snapshot> history = new ArrayDeque<>(), redos = new ArrayDeque<>();

    /**
     * Copies every entry but the last, then appends the live count; for example history [5, 7]
     * with population 9 gives [5, 9], and an empty history gives [population].
     */
    public int[] populationSeries() {
        int[] series = new int[Math.max(1, populationHistory.size())];
        for (int index = 0; index < series.length - 1; index++) series[index] = populationHistory.get(index);
        series[series.length - 1] = population();
        return series;
    }

    void resetPopulation() {
        populationHistory.clear();
        populationHistory.add(population());
    }

    /**
     * Writes the corrected series back, so the stored last entry matches the grid after edits.
     */
    void syncPopulation() {
        int[] series = populationSeries();
        populationHistory.clear();
        for (int value : series) populationHistory.add(value);
    }

    void appendPopulation() {
        populationHistory.add(population());
        // Drops the oldest entry once the list passes 2048 values.
        if (populationHistory.size() > POPULATION_LIMIT) populationHistory.remove(0);
    }

    public int population() {
        int count = outside.size();
        for (byte cell : cells) count += cell;
        return count;
    }

    public HashSet<Cell> live() {
        HashSet<Cell> result = new HashSet<>(outside);
        // Index i maps back to x = i % cols and y = i / cols; with 160 columns, index 325 becomes
        // (5, 2).
        for (int i = 0; i < cells.length; i++) if (cells[i] == 1) result.add(new Cell(i % cols, i / cols));
        return result;
    }

    public HashSet<Cell> selection() {
        HashSet<Cell> result = new HashSet<>(selectedOutside);
        for (int index : selected) result.add(new Cell(index % cols, index / cols));
        return result;
    }

    public boolean valid(int x, int y) {
        // On an unbounded canvas every coordinate is valid.
        return !borders || (x >= 0 && x < cols && y >= 0 && y < rows);
    }

    public boolean alive(int x, int y) {
        // In-grid coordinates read the byte; off-grid ones count as alive only when unbounded and
        // present in outside.
        return x >= 0 && x < cols && y >= 0 && y < rows ? cells[y * cols + x] == 1 : !borders && outside.contains(new Cell(x, y));
    }

    public void unselect() {
        selected.clear();
        selectedOutside.clear();
    }

    public void select(int x, int y) {
        if (!valid(x, y)) return;
        if (x >= 0 && x < cols && y >= 0 && y < rows) selected.add(y * cols + x);
        else selectedOutside.add(new Cell(x, y));
    }

    /**
     * A new edit discards the redo branch; history keeps at most 96 snapshots, dropping the
     * oldest.
     */
    public void checkpoint() {
        redos.clear();
        history.addLast(new Snapshot(this));
        if (history.size() > 96) history.removeFirst();
    }

    /**
     * Copies the snapshot's arrays and sets, so later edits leave the stored snapshot unchanged;
     * name, cursor, wrap and speed are not restored.
     */
    void restore(Snapshot snapshot) {
        cols = snapshot.cols;
        rows = snapshot.rows;
        borders = snapshot.borders;
        survivalMin = snapshot.low;
        survivalMax = snapshot.high;
        birthCount = snapshot.birth;
        cells = snapshot.cells.clone();
        outside = new HashSet<>(snapshot.outside);
        generation = snapshot.generation;
        populationHistory.clear();
        if (snapshot.populationHistory != null) for (int value : snapshot.populationHistory) populationHistory.add(value);
        // Replaces the last entry of the restored series with the population of the restored
        // cells.
        syncPopulation();
        // The seed is rebuilt from the snapshot's initial grid, falling back to its current cells
        // when none was recorded.
        seed = new Snapshot(snapshot.initial == null ? snapshot.cells : snapshot.initial, 0, snapshot.name);
        seed.outside = new HashSet<>(snapshot.initialOutside);
        unselect();
        equilibrium = false;
    }

    public void undo() {
        if (history.isEmpty()) return;
        // Pushing the current state first lets redo return to it.
        redos.addLast(new Snapshot(this));
        restore(history.removeLast());
    }

    public void redo() {
        if (redos.isEmpty()) return;
        history.addLast(new Snapshot(this));
        restore(redos.removeLast());
    }

    /**
     * Walks history from newest to oldest for the first snapshot with a lower generation, discards
     * the newer entries, then undoes into it; at generation 5 with history generations [0, 3, 5,
     * 5], both 5s are dropped and generation 3 is restored.
     */
    public void back() {
        Snapshot target = null;
        for (Iterator<Snapshot> iterator = history.descendingIterator(); iterator.hasNext(); ) {
            Snapshot snapshot = iterator.next();
            if (snapshot.generation < generation) {
                target = snapshot;
                break;
            }
        }
        if (target == null) return;
        while (history.peekLast() != target) history.removeLast();
        undo();
    }

    /**
     * Ignores invalid coordinates; any write clears equilibrium, since the state may have changed.
     */
    public void set(int x, int y, boolean value) {
        if (!valid(x, y)) return;
        if (x >= 0 && x < cols && y >= 0 && y < rows) cells[y * cols + x] = (byte) (value ? 1 : 0);
        else if (value) outside.add(new Cell(x, y));
        else outside.remove(new Cell(x, y));
        equilibrium = false;
    }

    /**
     * Selects both the start and end cell, so moving with select held marks the path; the cursor
     * is clamped only on a finite canvas.
     */
    public void moveCursor(int dx, int dy, boolean select) {
        if (select) select(cursorX, cursorY);
        cursorX += dx;
        cursorY += dy;
        if (borders) {
            cursorX = Math.max(0, Math.min(cols - 1, cursorX));
            cursorY = Math.max(0, Math.min(rows - 1, cursorY));
        }
        if (select) select(cursorX, cursorY);
    }

    /**
     * Mode 2 toggles each cell, mode 1 makes it alive, and any other mode kills it; an empty
     * selection acts on the cursor cell alone.
     */
    public void editSelection(int mode) {
        checkpoint();
        HashSet<Cell> target = selection();
        if (target.isEmpty()) target.add(new Cell(cursorX, cursorY));
        for (Cell cell : target) {
            boolean value = mode == 2 ? !alive(cell.x, cell.y) : mode == 1;
            set(cell.x, cell.y, value);
        }
        // Edits at generation zero become part of the seed that restart returns to.
        if (generation == 0) rememberSeed();
    }

    /**
     * Returns the selection's bounding box as strings with 'O' for a selected live cell and '.'
     * otherwise, or null when nothing is selected.
     */
    public String[] copiedRows() {
        HashSet<Cell> target = selection();
        if (target.isEmpty()) return null;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (Cell cell : target) {
            minX = Math.min(minX, cell.x);
            minY = Math.min(minY, cell.y);
            maxX = Math.max(maxX, cell.x);
            maxY = Math.max(maxY, cell.y);
        }
        int width = maxX - minX + 1, height = maxY - minY + 1;
        // Multiplies as long so very wide boxes cannot overflow int; the cap is 262144 cells.
        if ((long) width * height > 262144) throw new IllegalArgumentException("Select a smaller region to copy.");
        String[] rows = new String[height];
        for (int y = 0; y < height; y++) {
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < width; x++) {
                Cell cell = new Cell(x + minX, y + minY);
                line.append(target.contains(cell) && alive(cell.x, cell.y) ? 'O' : '.');
            }
            rows[y] = line.toString();
        }
        return rows;
    }

    public void place(String[] rows, int centerX, int centerY) {
        place(rows, centerX, centerY, false);
    }

    /**
     * Centres the block by its widest row and its row count; a 3×3 block at (10, 10) starts at (9,
     * 9). Shorter rows stay left-aligned, and '.' cells are written as dead only when includeDead
     * is set.
     */
    public void place(String[] rows, int centerX, int centerY, boolean includeDead) {
        if (rows.length == 0) return;
        checkpoint();
        int width = 0;
        for (String row : rows) width = Math.max(width, row.length());
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) == 'O' || includeDead) set(centerX - width / 2 + x, centerY - rows.length / 2 + y, rows[y].charAt(x) == 'O');
            }
        }
        if (generation == 0) rememberSeed();
    }

    public void configureBorders(boolean finite, int newCols, int newRows) {
        if (newCols < 5 || newCols > 512 || newRows < 5 || newRows > 512) throw new IllegalArgumentException("Width and height must be 5–512.");
        // step can enumerate zero-neighbour cells only on a finite grid, so a birth count of zero
        // is refused when unbounded.
        if (!finite && birthCount == 0) throw new IllegalArgumentException("Birth at zero needs a finite canvas.");
        checkpoint();
        // Collects live cells before reallocating; replaying them through set drops any that fall
        // outside new finite bounds and moves off-grid ones into outside when unbounded.
        HashSet<Cell> alive = live();
        cols = newCols;
        rows = newRows;
        borders = finite;
        cells = new byte[cols * rows];
        outside.clear();
        unselect();
        for (Cell cell : alive) set(cell.x, cell.y, true);
        if (borders) {
            cursorX = Math.max(0, Math.min(cols - 1, cursorX));
            cursorY = Math.max(0, Math.min(rows - 1, cursorY));
        }
        // The resized state becomes the seed at any generation.
        rememberSeed();
    }

    public void configureRules(int low, int high, int birth) {
        // Counts must be 0–8, with minimum at most maximum; the same birth-at-zero rule as
        // configureBorders applies.
        if (low < 0 || high > 8 || low > high || birth < 0 || birth > 8 || (!borders && birth == 0)) throw new IllegalArgumentException("Use counts 0–8 and minimum ≤ maximum. Birth at zero needs a finite canvas.");
        checkpoint();
        survivalMin = low;
        survivalMax = high;
        birthCount = birth;
        equilibrium = false;
    }

    public void step(boolean remember) {
        if (generation == 0) rememberSeed();
        // Fixes the stale last entry before appendPopulation adds this generation's count.
        syncPopulation();
        if (remember) checkpoint();
        HashSet<Cell> alive = live();
        HashMap<Cell, Integer> counts = new HashMap<>();
        for (Cell cell : alive) {
            // Live cells with no neighbours still need an entry, so they are judged and die unless
            // survivalMin is 0.
            counts.putIfAbsent(cell, 0);
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int x = cell.x + dx, y = cell.y + dy;
                // Wrapping maps a neighbour across the edge, so x = -1 with 160 columns becomes
                // 159; without wrap, valid drops off-grid neighbours on a finite canvas.
                if (borders && wrap) {
                    x = (x + cols) % cols;
                    y = (y + rows) % rows;
                }
                if (valid(x, y)) counts.merge(new Cell(x, y), 1, Integer::sum);
            }
        }
        if (borders && birthCount == 0) {
            // Cells with no live neighbours never enter counts otherwise, so all grid cells are
            // added with a count of zero.
            for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) counts.putIfAbsent(new Cell(x, y), 0);
        }
        HashSet<Cell> next = new HashSet<>();
        for (Map.Entry<Cell, Integer> entry : counts.entrySet()) {
            boolean stays = alive.contains(entry.getKey());
            int count = entry.getValue();
            // A live cell survives when its count lies in the survival range; a dead cell is born
            // only on exactly birthCount neighbours.
            if (stays ? count >= survivalMin && count <= survivalMax : count == birthCount) next.add(entry.getKey());
        }
        cells = new byte[cols * rows];
        outside.clear();
        for (Cell cell : next) set(cell.x, cell.y, true);
        // Detects only unchanged generations; an oscillating pattern never sets this flag.
        equilibrium = alive.equals(next);
        generation++;
        appendPopulation();
    }

    /**
     * Keeps grid size and rules; clearing the seed makes restart do nothing.
     */
    public void clear() {
        checkpoint();
        Arrays.fill(cells, (byte) 0);
        outside.clear();
        unselect();
        generation = 0;
        seed = null;
        equilibrium = false;
        resetPopulation();
    }

    /**
     * Stores copies of the grid and outside set as the state restart returns to; population
     * history is reset only at generation zero.
     */
    public void rememberSeed() {
        if (generation == 0) resetPopulation();
        seed = new Snapshot(cells, 0, name);
        seed.outside = new HashSet<>(outside);
    }

    public void restart() {
        if (seed == null) return;
        checkpoint();
        cells = seed.cells.clone();
        outside = new HashSet<>(seed.outside);
        generation = 0;
        equilibrium = false;
        resetPopulation();
    }

    /**
     * The index must be valid for Patterns.DATA; entry 0 becomes the name, and rows start at entry
     * 3. A glider on a 160×100 grid is offset to (78, 48); on a finite grid, cells beyond the
     * bounds are dropped.
     */
    public void pattern(int index) {
        String[] data = Patterns.DATA[index];
        checkpoint();
        Arrays.fill(cells, (byte) 0);
        outside.clear();
        unselect();
        generation = 0;
        name = data[0];
        int width = 0;
        for (int y = 3; y < data.length; y++) width = Math.max(width, data[y].length());
        for (int y = 3; y < data.length; y++) for (int x = 0; x < data[y].length(); x++) if (data[y].charAt(x) == 'O') set((cols - width) / 2 + x, y - 3 + (rows - (data.length - 3)) / 2, true);
        rememberSeed();
    }

    public void randomize(double density) {
        randomizeRegion(density, 0, 0, cols, rows);
    }

    /**
     * Clears everything, then fills only the given rectangle, each cell alive with probability
     * density; invalid coordinates are skipped by set.
     */
    public void randomizeRegion(double density, int startX, int startY, int width, int height) {
        checkpoint();
        Arrays.fill(cells, (byte) 0);
        outside.clear();
        unselect();
        generation = 0;
        Random random = new Random();
        for (int y = startY; y < startY + height; y++) for (int x = startX; x < startX + width; x++) set(x, y, random.nextDouble() < density);
        rememberSeed();
    }

    /**
     * Before the first step, or with no seed, returns the current cells; otherwise it returns the
     * seed's, decoding grid indices with the current cols.
     */
    public HashSet<Cell> initialLive() {
        HashSet<Cell> result = new HashSet<>(generation == 0 || seed == null ? outside : seed.outside);
        byte[] initial = generation == 0 || seed == null ? cells : seed.cells;
        for (int i = 0; i < initial.length; i++) if (initial[i] == 1) result.add(new Cell(i % cols, i / cols));
        return result;
    }

    /**
     * The three-argument constructor copies a grid with empty cell sets for seeds; the engine
     * constructor also captures the seed, shape, rules and population series, so restore can
     * rebuild all of them.
     */
    public static final class Snapshot {
        public byte[] cells, initial; public HashSet<Cell> outside, initialOutside;
        public int cols = 160, rows = 100, low = 2, high = 3, birth = 3;
        public int[] populationHistory;
        public boolean borders; public long generation; public String name;
        Snapshot(byte[] cells, long generation, String name) { this.cells = cells.clone(); this.outside = new HashSet<>(); this.initialOutside = new HashSet<>(); this.generation = generation; this.name = name; }
        Snapshot(LifeEngine engine) {
            this(engine.cells, engine.generation, engine.name);
            initial = (engine.generation == 0 || engine.seed == null ? engine.cells : engine.seed.cells).clone();
            outside = new HashSet<>(engine.outside);
            initialOutside = new HashSet<>(engine.generation == 0 || engine.seed == null ? engine.outside : engine.seed.outside);
            cols = engine.cols;
            rows = engine.rows;
            borders = engine.borders;
            low = engine.survivalMin;
            high = engine.survivalMax;
            birth = engine.birthCount;
            populationHistory = engine.populationSeries();
        }
    }
}
