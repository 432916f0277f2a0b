/*
 * Converts a LifeEngine board to and from versioned JSON text. save collects the live cells and
 * the generation-zero cells and picks a frame: the whole board when borders are on, otherwise the
 * bounding box of occupied cells, at least 5x5. It writes that frame as dense 0/1 grids capped at
 * 512 and also writes complete sorted coordinate lists. load checks sizes, rules and grids, builds
 * cells on two scratch engines, and only then copies the state into the target and resets its
 * undo, redo, selection and cursor. matchesSaved saves the engine again and compares the result
 * structurally with sameJson.
 */
package land.nithi.life;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Documents {
    // Save: pretty, versioned JSON carrying both dense grids and sparse coordinate lists.
    static JSONArray points(java.util.Set<LifeEngine.Cell> source) throws JSONException {
        // Sorting by row, then column, gives a stable order whatever the set's iteration order,
        // which matters because sameJson compares arrays position by position. For example,
        // (3,1),(0,2),(1,1) is written as [1,1],[3,1],[0,2].
        ArrayList<LifeEngine.Cell> sorted = new ArrayList<>(source);
        sorted.sort((a, b) -> a.y == b.y ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y));
        JSONArray out = new JSONArray(); for (LifeEngine.Cell c : sorted) out.put(new JSONArray().put(c.x).put(c.y)); return out;
    }
    static JSONArray grid(java.util.Set<LifeEngine.Cell> source,int left,int top,int width,int height) {
        JSONArray rows = new JSONArray();
        // Rows run from top to top+height-1 and columns from left to left+width-1. So left=-2 with
        // width=5 covers x from -2 to 2, and any cell outside the frame is left out.
        for(int y=top;y<top+height;y++){ JSONArray row=new JSONArray(); for(int x=left;x<left+width;x++) row.put(source.contains(new LifeEngine.Cell(x,y))?1:0); rows.put(row);} return rows;
    }
    public static String save(LifeEngine e) throws JSONException {
        java.util.Set<LifeEngine.Cell> live=e.live(), genZero=e.initialLive();
        java.util.Set<LifeEngine.Cell> occupied=new java.util.HashSet<>(live); occupied.addAll(genZero);
        // With borders off, an empty board leaves any false, so left=top=0 and the size becomes
        // max(5,1)=5 in each direction. Cells spanning x 10..12 give left=10 and width=max(5,3)=5.
        int left=0,top=0,width=e.cols,height=e.rows; if(!e.borders){ boolean any=false; int minX=0,maxX=0,minY=0,maxY=0;
          for(LifeEngine.Cell c:occupied){ if(!any){ minX=maxX=c.x; minY=maxY=c.y; any=true; } else { minX=Math.min(minX,c.x); maxX=Math.max(maxX,c.x); minY=Math.min(minY,c.y); maxY=Math.max(maxY,c.y);} }
          left=minX; top=minY; width=Math.max(5,maxX-minX+1); height=Math.max(5,maxY-minY+1); }
        // The 100 check uses the size before it is capped. A width of 600 gives
        // v2_compatible=false, and the grid then holds only the first 512 columns from left.
        boolean v2Compatible=width<=100&&height<=100; width=Math.min(512,width); height=Math.min(512,height);
        JSONObject o = new JSONObject().put("version", 3).put("app", "Conway’s Game of Life Lab")
                .put("rows", height).put("cols", width).put("native_rows", e.rows).put("native_cols", e.cols)
                .put("borders", e.borders).put("v2_compatible", v2Compatible)
                .put("generation", e.generation).put("population_history", new JSONArray(e.populationSeries()))
                .put("wrap", e.wrap).put("speed", e.speed).put("name", e.name)
                // Dense grids are capped at 512x512; live_cells keeps every cell of larger boards.
                .put("grid", grid(live,left,top,width,height))
                .put("generation_zero_grid", grid(genZero,left,top,width,height))
                .put("live_cells", points(live))
                .put("generation_zero_cells", points(genZero))
                .put("rules", new JSONObject().put("survival_min", e.survivalMin)
                        .put("survival_max", e.survivalMax).put("birth_count", e.birthCount));
        return o.toString(2);
    }

    static byte[] parseGrid(JSONObject root,String key,int width,int height) throws JSONException {
        JSONArray rows=root.getJSONArray(key); if(rows.length()!=height) throw new JSONException("Invalid grid rows.");
        // Each value must be a Number equal to 0 or 1, so 1.0 is accepted and 2, true or "1" are
        // rejected. Cells are stored flat, row-major, at y*width+x.
        byte[] parsed=new byte[width*height]; for(int y=0;y<height;y++){ JSONArray row=rows.getJSONArray(y); if(row.length()!=width) throw new JSONException("Invalid grid columns."); for(int x=0;x<width;x++){ Object cell=row.get(x); if(!(cell instanceof Number)||((Number)cell).doubleValue()!=0&&((Number)cell).doubleValue()!=1) throw new JSONException("Cells must be 0 or 1."); parsed[y*width+x]=(byte)((Number)cell).intValue(); } }
        return parsed;
    }

    static void applyPoints(LifeEngine target,JSONArray points) throws JSONException {
        if(points.length()>1_000_000) throw new JSONException("Too many cells.");
        // A coordinate whose double value differs from its int value, such as 1.5, is rejected as
        // non-integer. Values beyond plus or minus one billion are refused before set is called.
        for(int i=0;i<points.length();i++){ JSONArray p=points.getJSONArray(i); if(p.length()!=2) throw new JSONException("Invalid coordinates."); if(!(p.get(0) instanceof Number)||!(p.get(1) instanceof Number)||((Number)p.get(0)).doubleValue()!=((Number)p.get(0)).intValue()||((Number)p.get(1)).doubleValue()!=((Number)p.get(1)).intValue()) throw new JSONException("Coordinates must be integers."); int x=p.getInt(0); int y=p.getInt(1); if(x<-1_000_000_000||x>1_000_000_000||y<-1_000_000_000||y>1_000_000_000) throw new JSONException("Coordinates are too large."); target.set(x,y,true); }
    }

    public static void load(LifeEngine e, String json) throws JSONException {
        if (json.length()>16_000_000) throw new JSONException("Choose a Life file smaller than 16 MB.");
        JSONObject o = new JSONObject(json);
        int width=o.getInt("cols"), height=o.getInt("rows");
        int nativeWidth=o.optInt("native_cols",width), nativeHeight=o.optInt("native_rows",height);
        long generation=o.optLong("generation",0); double speed=o.optDouble("speed",2);
        // Dimensions must lie in 4..512 and speed in 0.1..60. Generation must be non-negative and
        // not Long.MAX_VALUE. A missing speed defaults to 2 and a missing generation to 0.
        if(width<4||width>512||height<4||height>512||nativeWidth<4||nativeWidth>512||nativeHeight<4||nativeHeight>512||generation<0||generation==Long.MAX_VALUE||!Double.isFinite(speed)||speed<0.1||speed>60) throw new JSONException("Invalid canvas dimensions or duration. Import a smaller canvas.");
        byte[] stored=parseGrid(o,"grid",width,height);
        // Without a generation_zero_grid, the seed reuses the current grid.
        byte[] seedValues=o.has("generation_zero_grid")?parseGrid(o,"generation_zero_grid",width,height):stored;
        JSONObject rules=o.optJSONObject("rules"); int smin=rules==null?2:rules.optInt("survival_min",2); int smax=rules==null?3:rules.optInt("survival_max",3); int birth=rules==null?3:rules.optInt("birth_count",3); boolean bounded=o.optBoolean("borders",true);
        // Missing rules default to survival 2..3 and birth 3. A birth count of 0 is rejected only
        // when borders are off.
        if(smin<0||smax>8||smin>smax||birth<0||birth>8||(!bounded&&birth==0)) throw new JSONException("Invalid rules.");
        // Both scratch engines are sized to the native dimensions, not to the stored grid size.
        LifeEngine imported=new LifeEngine(), initial=new LifeEngine(); for(LifeEngine target:new LifeEngine[]{imported,initial}){ target.cols=nativeWidth; target.rows=nativeHeight; target.cells=new byte[nativeWidth*nativeHeight]; target.borders=bounded; }
        // Coordinate lists take precedence over the grid. Grid cells are placed from (0,0), while
        // listed coordinates are used exactly as given.
        if(o.has("live_cells")) applyPoints(imported,o.getJSONArray("live_cells")); else for(int y=0;y<height;y++) for(int x=0;x<width;x++) imported.set(x,y,stored[y*width+x]==1);
        if(o.has("generation_zero_cells")) applyPoints(initial,o.getJSONArray("generation_zero_cells")); else for(int y=0;y<height;y++) for(int x=0;x<width;x++) initial.set(x,y,seedValues[y*width+x]==1);
        // Every check that can throw has already run, so a rejected file leaves e untouched. The
        // outside field is copied together with cells.
        e.cols=nativeWidth; e.rows=nativeHeight; e.cells=imported.cells; e.outside=imported.outside;
        e.generation = generation; e.speed = speed;
        e.borders = bounded; e.wrap = o.optBoolean("wrap", true);
        e.survivalMin=smin; e.survivalMax=smax; e.birthCount=birth;
        e.name = o.optString("name", "Imported canvas");

        e.populationHistory.clear();
        JSONArray history=o.optJSONArray("population_history");
        // Only the last POPULATION_LIMIT entries are kept, so a history that is 3 longer than the
        // limit starts reading at index 3. One entry that is negative, non-integer or above
        // Integer.MAX_VALUE empties the whole history and stops the loop.
        if(history!=null) for(int i=Math.max(0,history.length()-LifeEngine.POPULATION_LIMIT);i<history.length();i++){ Object raw=history.opt(i); if(!(raw instanceof Number)||((Number)raw).doubleValue()<0||((Number)raw).doubleValue()>Integer.MAX_VALUE||((Number)raw).doubleValue()!=((Number)raw).intValue()){ e.populationHistory.clear(); break;} e.populationHistory.add(((Number)raw).intValue()); }
        e.syncPopulation();
        e.history.clear(); e.redos.clear();
        e.unselect(); e.cursorX = e.cols / 2; e.cursorY = e.rows / 2; // Imported files do not claim equilibrium.
        // The seed snapshot is built from the generation-zero engine with generation 0 and carries
        // the engine's name.
        e.equilibrium=false; e.seed=new LifeEngine.Snapshot(initial.cells,0,e.name); e.seed.outside=initial.outside;
    }

    /**
     * Objects must have the same key count and equal values for every key, regardless of key
     * order, and arrays must match element by element in order. Numbers are compared as doubles,
     * so 1 equals 1.0.
     */
    static boolean sameJson(Object left,Object right) throws JSONException { if(left instanceof JSONObject&&right instanceof JSONObject){ JSONObject a=(JSONObject)left,b=(JSONObject)right; if(a.length()!=b.length()) return false; java.util.Iterator<String> keys=a.keys(); while(keys.hasNext()){ String key=keys.next(); if(!b.has(key)||!sameJson(a.get(key),b.get(key))) return false; } return true; } if(left instanceof JSONArray&&right instanceof JSONArray){ JSONArray a=(JSONArray)left,b=(JSONArray)right; if(a.length()!=b.length()) return false; for(int i=0;i<a.length();i++) if(!sameJson(a.get(i),b.get(i))) return false; return true; } if(left instanceof Number&&right instanceof Number) return ((Number)left).doubleValue()==((Number)right).doubleValue(); return java.util.Objects.equals(left,right); }
    /**
     * If the given file has no population_history, or has it as null, that key is dropped from the
     * fresh save so the history cannot cause a mismatch.
     */
    public static boolean matchesSaved(LifeEngine e,String json) throws JSONException { JSONObject current=new JSONObject(save(e)); JSONObject imported=new JSONObject(json); if(!imported.has("population_history") || imported.isNull("population_history")) current.remove("population_history"); return sameJson(current,imported); }
}
