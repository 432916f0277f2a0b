/*
 * Holds the built-in pattern table that LifeEngine.pattern reads by index to place a named shape
 * centred on the canvas.
 */
package land.nithi.life;

/** Built-in patterns: name, source, description, then rows where 'O' marks a live cell. */
public final class Patterns {
    /**
     * Each entry holds a name, a source label and a description, then one string per grid row in
     * which 'O' marks a live cell and '.' a dead one. LifeEngine.pattern reads entry 0 as the
     * canvas name and the rows from entry 3, centring them by the longest row and the row count.
     * Rows may differ in length, since a shorter row is treated as dead past its end. A new entry
     * must follow the same layout, and any index passed to pattern must fall within this array.
     */
    public static final String[][] DATA = {{"Glider", "Built-in", "Choose a pattern to place on the canvas.", ".O.", "..O", "OOO"},
            {"Pulsar", "Built-in", "Choose a pattern to place on the canvas.", "..OOO...OOO..", ".............", "O....O.O....O", "O....O.O....O", "O....O.O....O", "..OOO...OOO..", ".............", "..OOO...OOO..", "O....O.O....O", "O....O.O....O", "O....O.O....O", ".............", "..OOO...OOO.."},
            {"Gosper gun", "Built-in", "Choose a pattern to place on the canvas.", "........................O...........", "......................O.O...........", "............OO......OO............OO", "...........O...O....OO............OO", "OO........O.....O...OO..............", "OO........O...O.OO....O.O...........", "..........O.....O.......O...........", "...........O...O....................", "............OO......................"},
            {"Lightweight spaceship", "Built-in", "Choose a pattern to place on the canvas.", ".O..O", "O....", "O...O", "OOOO."},
            {"R-pentomino", "Built-in", "Choose a pattern to place on the canvas.", ".OO", "OO.", ".O."},
            {"Acorn", "Built-in", "Choose a pattern to place on the canvas.", ".O.....", "...O...", "OO..OOO"},
            {"Pentadecathlon", "Built-in", "Choose a pattern to place on the canvas.", "..O....O..", "OO.OOOO.OO", "..O....O.."},
            {"Blinker", "Built-in", "Choose a pattern to place on the canvas.", "OOO"},
            {"Block", "Built-in", "Choose a pattern to place on the canvas.", "OO", "OO"},
            {"Beehive", "Built-in", "Choose a pattern to place on the canvas.", ".OO.", "O..O", ".OO."},
            {"Tub", "Built-in", "Choose a pattern to place on the canvas.", ".O.", "O.O", ".O."},
            {"Seed", "Built-in", "Choose a pattern to place on the canvas.", "O.O", "OO.", ".O."},
            {"Cross", "Built-in", "Choose a pattern to place on the canvas.", ".O.", "OOO", ".O."},
            {"Single Cell", "Built-in", "Choose a pattern to place on the canvas.", "O"},
            {"Spaceship Seed", "Built-in", "Choose a pattern to place on the canvas.", ".O..", "O.O.", "O..O", ".OO."},
            {"Hollow Ring", "Built-in", "Choose a pattern to place on the canvas.", ".OO.", "O..O", "O..O", ".OO."}};
}
