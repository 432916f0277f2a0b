/*
 * Runs an interactive Game of Life editor whose whole interface is built in code, around one
 * LifeEngine that holds the cells, rules, history and selection. Buttons, keys and touches change
 * the engine, then call refresh() to sync the widgets and redraw, and usually persist() to
 * autosave. build() throws away and recreates every view, so it runs again after a theme change, a
 * configuration change, a load or an import. The static colours, the pending pattern rows and the
 * tool and pan flags are shared between the activity and its inner views, which read them each
 * time they draw. Saved canvases and patterns go to an app-private folder, or to a document tree
 * the user picks.
 */
package land.nithi.life;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the engine and every view. Steps that change the canvas follow one order: pause(), change
 * the engine, refresh(), then persist().
 */
public final class MainActivity extends Activity {
  /**
   * applyTheme() overwrites these colours. Views read them only when they are created or drawn, so
   * widgets built earlier keep the old colours until build() runs again. savedFingerprint holds
   * the document JSON from the last save, load or import, and dirty() compares the engine against
   * it.
   */
  static int INK=Color.rgb(9,17,17), PANEL=Color.rgb(18,26,26), MINT=Color.rgb(115,232,176), TEXT=Color.rgb(227,237,232),
  MUTED=Color.rgb(140,159,152), GRID=Color.rgb(35,53,46), CURSOR=Color.rgb(138,180,255),
  SELECTION=Color.rgb(245,166,35), PREVIEW=Color.rgb(162,242,207); String theme="Dark", savedFingerprint="";
  /**
   * allowClose is set once the user has saved or discarded, so the next back press skips the
   * unsaved-changes check.
   */
  boolean allowClose; TextView title,stats,rulesText,tempo,status,zoom;
  /**
   * build() reassigns these fields. densityInput, savePatternButton and rulesText are created only
   * in the wide layout, which is why refresh() and generate() check them for null.
   */
  EditText densityInput; Switch wrapSwitch; Button undo,redo,restart,panButton,unselect,savePatternButton;Button play;BoardView board;PopulationGraph populationGraph;LinearLayout root;
  /**
   * currentName is the file name of the canvas that was last saved or loaded, including its
   * ".life.json" suffix. It is null when there is none, so the next save asks for a name.
   * customPatterns holds objects with "name" and "rows" strings. cursorCentered makes fit() place
   * the keyboard cursor only once per activity.
   */
  String currentName; String pendingName=""; JSONArray tour=new JSONArray();JSONArray customPatterns=new JSONArray(); boolean tourSeen; int tourIndex;Dialog activeDialog; boolean cursorCentered;
  /**
   * The handler uses the main looper, so tick runs on the UI thread and can touch views and the
   * engine without locking.
   */
  final LifeEngine engine=new LifeEngine(); final Handler h=new Handler(Looper.getMainLooper());
  /**
   * pending holds the rows of a pattern waiting to be placed, with 'O' for a live cell; null means
   * nothing is waiting. density is a percentage from 0 to 100. tool is "Paint" or "Erase". pan is
   * a separate toggle that overrides either tool while it is on.
   */
  boolean running; boolean showGrid=true,pan=false; int density=25; String tool="Paint"; String[] pending; String message="Ready. Draw cells or choose a pattern.";
  /**
   * Each tick steps once, autosaves and schedules the next tick after 1000/speed ms, with a floor
   * of 16 ms. For example, speed 2 gives 500 ms, and speed 100 gives 10 ms, which is raised to 16
   * ms. The check at the top ends the loop when pause() has already run.
   */
  final Runnable tick=new Runnable(){ public void run(){ if(!running)return; engine.step(true); message=engine.equilibrium?"Equilibrium reached":"Running."; persist(); refresh(); if(running)h.postDelayed(this,Math.max(16,(long)(1000.0/engine.speed))); }};

  /**
   * Converts density-independent pixels to pixels. On a display with density 2.0, dp(12) is 24.
   */
  int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
  /**
   * The order matters. The default pattern is loaded and its history cleared so it cannot be
   * undone, and then the autosave replaces it if one exists. The theme is applied before build()
   * because build() reads the colours. savedFingerprint starts as the current document, so a fresh
   * start is not dirty, and session.json can then override it. Each file has its own try block, so
   * a missing or unreadable file only leaves the defaults in place. The tour starts after 700 ms
   * on the first run.
   */
  @Override public void onCreate(Bundle b){ super.onCreate(b); engine.pattern(1); engine.name="Default"; engine.history.clear(); try{File c=new File(getFilesDir(),"canvas.life.json");if(c.exists())Documents.load(engine,read(new FileInputStream(c)));}catch(Exception ignored){} try{JSONObject o=new JSONObject(read(new FileInputStream(new File(getFilesDir(),"preferences.json"))));theme=o.optString("theme","Dark");tourSeen=o.optBoolean("tour_seen",false);}catch(Exception ignored){} applyTheme(); try{tour=new JSONArray(read(getAssets().open("tour.json")));}catch(Exception ignored){} try{customPatterns=new JSONArray(read(new FileInputStream(new File(getFilesDir(),"patterns.json"))));}catch(Exception ignored){} String tree=getSharedPreferences("portable_files",MODE_PRIVATE).getString("ConwayLifeLab.dataFolder.v1",null); if(tree!=null)sharedTree=Uri.parse(tree); try{savedFingerprint=Documents.save(engine);JSONObject s=new JSONObject(read(new FileInputStream(new File(getFilesDir(),"session.json"))));savedFingerprint=s.optString("saved",savedFingerprint);currentName=s.optString("name",null);if("".equals(currentName))currentName=null;}catch(Exception ignored){} build(); if(!tourSeen){ h.postDelayed(this::startTour,700); } }
  /**
   * Corner radius is given in dp.
   */
  GradientDrawable bg(int c,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(radius)); return d; }
  /**
   * "tnum" selects tabular digits, so counters such as the generation number keep their width as
   * they change.
   */
  TextView label(String s,int sp,int c){ TextView t=new TextView(this); t.setText(s); t.setTextColor(c); t.setTextSize(sp); t.setFontFeatureSettings("tnum"); return t; }
  /**
   * Every button is registered as a tour target under the area that tourAreaFor() maps its label
   * to. Its fixed height of 42 dp is set both as a minimum and in its layout params.
   */
  Button button(String s,Runnable r){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(TEXT); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(42)); b.setMinimumHeight(dp(42)); b.setPadding(dp(12),dp(6),dp(12),dp(6)); b.setBackground(bg(PANEL,8)); b.setStateListAnimator(null); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(42)); p.setMargins(dp(3),0,dp(3),0); b.setLayoutParams(p); b.setOnClickListener(v->r.run()); markTour(b,tourAreaFor(s)); return b; }
  LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
  LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  void pad(View v,int dp){ v.setPadding(dp(dp),dp(dp),dp(dp),dp(dp)); }

  /**
   * sharedTree is the user-chosen document tree; when it is null, files go to the private
   * library() folder. popup() caps the dialog width at 560 dp, or the screen width minus 40 dp if
   * that is smaller. The caller adds buttons to the body and calls show().
   */
  Uri sharedTree; Dialog popup(String title,LinearLayout body){ Dialog d=new Dialog(this); LinearLayout box=column(); pad(box,24); box.setBackground(bg(PANEL,14)); TextView t=label(title,22,TEXT); t.setTypeface(null,Typeface.BOLD); box.addView(t); body.setPadding(0,dp(18),0,0); box.addView(body); activeDialog=d; d.setContentView(box); d.getWindow().setBackgroundDrawable(bg(PANEL,14)); d.getWindow().setLayout(Math.min(dp(560),getResources().getDisplayMetrics().widthPixels-dp(40)),ViewGroup.LayoutParams.WRAP_CONTENT); return d; }

  /**
   * Adds every ".pattern.json" file in the library or shared tree to customPatterns in memory
   * only. A name that is already listed is skipped, so build() can call this repeatedly without
   * creating duplicates. File URIs are read by path and document URIs through the content
   * resolver. A missing "name" falls back to the file name without its suffix.
   */
  void loadPortablePatterns(){try{HashMap<String,Uri> files=sharedFiles(".pattern.json");for(String n:files.keySet()){Uri u=files.get(n);String txt=u.getScheme().equals("file")?read(new FileInputStream(u.getPath())):read(getContentResolver().openInputStream(u));try{JSONObject o=new JSONObject(txt);String name=o.optString("name",n.replace(".pattern.json",""));boolean duplicate=false;for(int i=0;i<customPatterns.length();i++)if(name.equals(customPatterns.optJSONObject(i).optString("name")))duplicate=true;if(duplicate)continue;
  // The grid must have 1 to 512 rows, each with 1 to 512 cells that are 0 or 1. One bad row clears
  // ok and drops the whole pattern. Rows become strings with 'O' for 1 and '.' for 0, so
  // [[0,1],[1,1]] becomes ".O" and "OO".
  JSONArray grid=o.getJSONArray("grid");JSONArray rows=new JSONArray();if(grid.length()==0||grid.length()>512)continue;boolean ok=true;for(int r=0;r<grid.length();r++){JSONArray row=grid.getJSONArray(r);if(row.length()==0||row.length()>512){ok=false;break;}StringBuilder s=new StringBuilder();for(int c=0;c<row.length();c++){int v=row.getInt(c);if(v!=0&&v!=1){ok=false;break;}s.append(v==1?'O':'.');}rows.put(s.toString());}
  // Bad JSON skips only that file. A read failure reaches the outer catch and ends the scan of the
  // remaining files.
  if(ok)customPatterns.put(new JSONObject().put("name",name).put("rows",rows));}catch(JSONException ignored){}}}catch(Exception ignored){}}
  /**
   * The tool and tour maps are cleared because they point at views from the previous build.
   * densityInput is reset because only the wide layout creates it again. The root is a horizontal
   * row: an optional sidebar, then the main column.
   */
  void build(){ loadPortablePatterns(); toolButtons.clear(); tourTargets.clear();densityInput=null; root=row(); root.setGravity(Gravity.TOP); root.setBackgroundColor(INK); setContentView(root);
    // Padding the root by the system-bar and cutout insets keeps content out from under them. API
    // 30 and later use typed insets; older versions use the deprecated getters.
    root.setOnApplyWindowInsetsListener((v,insets)->{ if(Build.VERSION.SDK_INT>=30){ Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(i.left,i.top,i.right,i.bottom);} else { v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom()); } return insets; });root.requestApplyInsets();
    // Screens at least 900 dp wide get the sidebar. Narrower screens reach the same actions
    // through the Pattern Library button and the "•••" menu.
    boolean wideLayout=getResources().getConfiguration().screenWidthDp>=900;
    // Wide screens get a sidebar with the pattern library, rules and file actions.
if(wideLayout){ LinearLayout sidebar=column(); sidebar.setBackgroundColor(PANEL); pad(sidebar,18); root.addView(sidebar,new LinearLayout.LayoutParams(dp(238),ViewGroup.LayoutParams.MATCH_PARENT)); TextView header=label("Conway’s Game of Life Lab",14,MINT); header.setTypeface(null,Typeface.BOLD); LinearLayout head=row(); ImageView icon=new ImageView(this); icon.setImageResource(R.mipmap.app_icon); head.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40))); LinearLayout titleColumn=column(); titleColumn.setPadding(dp(10),0,0,0); titleColumn.addView(header); titleColumn.addView(label("v3.0",10,MUTED)); head.addView(titleColumn); sidebar.addView(head); TextView library=label("PATTERN LIBRARY",10,MUTED); library.setPadding(0,dp(18),0,dp(8)); library.setLetterSpacing(.12f); sidebar.addView(library);
    // Scroll the pattern library on large layouts as well.
ScrollView patternScroll=new ScrollView(this); if(Build.VERSION.SDK_INT >= 29)patternScroll.setVerticalScrollbarThumbDrawable(bg(MUTED,3)); LinearLayout patterns=column(); patternScroll.addView(patterns); markTour(patternScroll,"Pattern Library"); sidebar.addView(patternScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
// Each built-in entry uses index 0 as its name, index 1 as its subtitle, index 2 as its spoken
// description, and the rest as its rows. index is copied so each click listener keeps its own
// value.
for(int i=0;i<Patterns.DATA.length;i++){ String[] p=Patterns.DATA[i]; LinearLayout row=row(); row.setBackground(bg(PANEL,10)); pad(row,10); LinearLayout.LayoutParams s=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62)); s.setMargins(0,0,0,dp(6)); patterns.addView(row,s); row.addView(new SeedView(this,p),new LinearLayout.LayoutParams(dp(42),dp(38))); LinearLayout text=column(); text.setPadding(dp(12),0,0,0); text.addView(label(p[0],12,TEXT)); text.addView(label(p[1],9,MUTED)); row.addView(text); int index=i; row.setOnClickListener(v->selectPattern(index)); row.setContentDescription(p[0]+". "+p[2]);
  // Enter on key release selects a row, so keyboard users can pick patterns. Custom rows build the
  // same layout as Patterns.DATA, with name, "Saved" and a description at indexes 0 to 2, so
  // SeedView can draw both. When the density field loses focus, its value is clamped to 0–100, so
  // "150" becomes 100; text that is not a number resets it to 25. The rules text shows the classic
  // values until refresh() replaces them with the engine's.
  row.setFocusable(true);row.setOnKeyListener((view,keyCode,event)->{if(event.getAction()==KeyEvent.ACTION_UP&&keyCode==KeyEvent.KEYCODE_ENTER){selectPattern(index);return true;}return false;});}for(int i=0;i<customPatterns.length();i++){JSONObject o=customPatterns.optJSONObject(i);if(o==null)continue;JSONArray rows=o.optJSONArray("rows");if(rows==null)continue;String[] p=new String[rows.length()+3];p[0]=o.optString("name");p[1]="Saved";p[2]="Place your saved pattern.";for(int r=0;r<rows.length();r++)p[r+3]=rows.optString(r);LinearLayout row=row();row.setBackground(bg(PANEL,10));pad(row,10);LinearLayout.LayoutParams s=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62));s.setMargins(0,0,0,dp(6));patterns.addView(row,s);row.addView(new SeedView(this,p),new LinearLayout.LayoutParams(dp(42),dp(38)));LinearLayout text=column();text.setPadding(dp(12),0,0,0);text.addView(label(p[0],12,TEXT));text.addView(label("Saved",9,MUTED));row.addView(text);int index=i;row.setOnClickListener(v->selectCustom(index));row.setFocusable(true);row.setContentDescription(p[0]+". Saved pattern.");row.setOnKeyListener((v,k,e)->{if(e.getAction()==KeyEvent.ACTION_UP&&k==KeyEvent.KEYCODE_ENTER){selectCustom(index);return true;}return false;});}sidebar.addView(savePatternButton=button("Save to Pattern Library",this::savePattern),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44))); LinearLayout randomRow=row(); randomRow.addView(label("Random %",11,MUTED)); EditText dens=new EditText(this); densityInput=dens; dens.setText(String.valueOf(density)); dens.setTextColor(TEXT); dens.setBackground(bg(INK,6)); dens.setInputType(InputType.TYPE_CLASS_NUMBER); randomRow.addView(dens,new LinearLayout.LayoutParams(dp(64),dp(44))); sidebar.addView(randomRow); sidebar.addView(label("Fills the specified amount of the grid randomly",10,MUTED));dens.setOnFocusChangeListener((view,hasFocus)->{if(!hasFocus){try{density=Math.max(0,Math.min(100,Integer.parseInt(dens.getText().toString())));}catch(Exception ignored){density=25;}dens.setText(String.valueOf(density));}}); sidebar.addView(button("Generate",()->{pause();generate();message="Generated Generation 0.";board.fit(true);refresh();persist();}),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44))); LinearLayout ruleBox=column(); pad(ruleBox,8); ruleBox.setBackground(bg(INK,10)); LinearLayout rulesHeader=row(); rulesHeader.addView(label("Rules",11,MINT),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); rulesHeader.addView(button("Edit Rules",this::editRules),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(34))); ruleBox.addView(rulesHeader); rulesText=label("Birth: 3 neighbors.\nSurvival: 2–3 neighbors.",11,MUTED);rulesText.setLineSpacing(dp(2),1);ruleBox.addView(rulesText); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp.setMargins(0,dp(8),0,dp(8)); sidebar.addView(ruleBox,rp); LinearLayout fileButtons=row(); fileButtons.addView(button("Save Canvas",this::saveCanvas)); fileButtons.addView(button("Load Canvas",this::loadCanvas)); sidebar.addView(fileButtons); LinearLayout exchangeButtons=row(); exchangeButtons.addView(button("Import",this::open)); exchangeButtons.addView(button("Export",this::exportFile)); sidebar.addView(exchangeButtons);
  // The adapter colours both the closed view and the drop-down with the current TEXT and PANEL.
  // setSelection can call onItemSelected with the theme already in use, and the equality check
  // stops that call from rebuilding the UI again and again.
  Spinner themeSpinner=new Spinner(this);themeSpinner.setBackgroundTintList(ColorStateList.valueOf(TEXT));markTour(themeSpinner,"Theme");ArrayAdapter<String> themes=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{"Dark","Light","Sepia"}){public View getDropDownView(int position,View convertView,ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,convertView,parent);v.setTextColor(TEXT);v.setBackgroundColor(PANEL);return v;}public View getView(int position,View convertView,ViewGroup parent){TextView v=(TextView)super.getView(position,convertView,parent);v.setTextColor(TEXT);v.setBackgroundColor(PANEL);return v;}};themes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);themeSpinner.setAdapter(themes);themeSpinner.setSelection(theme.equals("Light")?1:theme.equals("Sepia")?2:0);themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long id){String selected=new String[]{"Dark","Light","Sepia"}[position];if(!theme.equals(selected)){theme=selected;applyTheme();savePreferences();build();}}public void onNothingSelected(AdapterView<?>parent){}});LinearLayout footer=row();footer.addView(themeSpinner,new LinearLayout.LayoutParams(0,dp(34),1));footer.addView(button("Help",this::startTour),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(34)));sidebar.addView(footer);TextView signature=label("v3.0 · Sam Example · lifelab.example",9,MUTED);signature.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://lifelab.example"))));signature.setPadding(0,dp(8),0,0);sidebar.addView(signature);}
// The main column takes all the width the sidebar leaves free.
LinearLayout main=column(); root.addView(main,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
// On narrow screens the header stacks vertically and the action buttons scroll sideways. Back
// works only when the generation is above zero. In the "•••" menu, Generate and Clear fall through
// to refresh() and persist(), while the other items return early because their own methods handle
// that. Save to Pattern Library is disabled while nothing is selected.
LinearLayout header=row(); if(!wideLayout){header.setOrientation(LinearLayout.VERTICAL);header.setGravity(Gravity.START);} pad(header,18); main.addView(header); LinearLayout headTitle=column(); title=label(engine.name,wideLayout?22:18,TEXT); title.setTypeface(null,Typeface.BOLD); headTitle.addView(title); headTitle.addView(label("CONWAY’S GAME OF LIFE",9,MUTED)); header.addView(headTitle,wideLayout?new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1):new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout actionHost=wideLayout?header:row();if(!wideLayout){HorizontalScrollView actionScroll=new HorizontalScrollView(this);actionScroll.setHorizontalScrollBarEnabled(false);actionScroll.addView(actionHost);header.addView(actionScroll);actionHost.setPadding(0,dp(12),0,0);} if(!wideLayout)actionHost.addView(button("Pattern Library",this::patternDialog)); undo=button("Undo",()->{pause();engine.undo();message="Undid the latest change.";refresh();persist();}); undo.setContentDescription("Undo"); actionHost.addView(undo); redo=button("Redo",()->{pause();engine.redo();message="Redid the latest change.";refresh();persist();}); actionHost.addView(redo); actionHost.addView(button("Back",()->{pause();if(engine.generation>0){engine.back();refresh();persist();}})); restart=button("Reset Gen 0",()->{pause();engine.restart();refresh();persist();}); restart.setContentDescription("Reset Gen 0");actionHost.addView(restart);if(wideLayout)actionHost.addView(button("Help",this::startTour));Button moreButton=button("•••",()->{});if(!wideLayout)markTour(moreButton,"Theme");moreButton.setContentDescription("More actions");moreButton.setOnClickListener(v->{PopupMenu popup=new PopupMenu(this,moreButton);for(String item:new String[]{"Generate","Clear","Save Canvas","Load Canvas","Import","Export","Edit Rules","Save to Pattern Library","Theme","Data Folder","Help"}){MenuItem menuItem=popup.getMenu().add(item);if(item.equals("Save to Pattern Library"))menuItem.setEnabled(!engine.selection().isEmpty());}popup.setOnMenuItemClickListener(item->{switch(item.getTitle().toString()){case"Generate":pause();generate();board.fit(true);break;case"Clear":pause();engine.clear();message="Canvas cleared.";break;case"Save Canvas":saveCanvas();return true;case"Load Canvas":loadCanvas();return true;case"Export":exportFile();return true;case"Import":open();return true;case"Theme":themeDialog();return true;case"Edit Rules":editRules();return true;case"Save to Pattern Library":savePattern();return true;case"Data Folder":chooseFolder();return true;default:startTour();return true;}refresh();persist();return true;});popup.show();});actionHost.addView(moreButton);
// The graph has a fixed height of 80 dp. The board has weight 1, so it takes all the height left
// over.
stats=label("",12,MUTED); stats.setPadding(dp(20),0,dp(20),dp(14)); LinearLayout metricsRow=row(); metricsRow.addView(stats,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); metricsRow.addView(button("Specify Chart Size",this::editBorders)); main.addView(metricsRow); markTour(populationGraph=new PopulationGraph(),"Population Graph"); LinearLayout.LayoutParams graphPadding=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(80)); graphPadding.setMargins(dp(14),0,dp(14),dp(10)); main.addView(populationGraph,graphPadding); markTour(board=new BoardView(this),"Canvas"); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1); bp.setMargins(dp(14),0,dp(14),0); main.addView(board,bp);
    HorizontalScrollView toolScroll=new HorizontalScrollView(this); toolScroll.setHorizontalScrollBarEnabled(false); LinearLayout tools=row(); pad(tools,10); toolScroll.addView(tools); main.addView(toolScroll);
 // Only Paint and Erase are tool buttons, so the message here reads "Drag to paint cells." or
 // "Drag to erase cells.". Pan is a separate toggle.
 for(String s:new String[]{"Paint","Erase"}){ Button x=button(s,()->{tool=s; message=s.equals("Move")?"Drag to explore. Scroll or pinch to zoom.":"Drag to "+s.toLowerCase(Locale.US)+" cells."; refresh();}); tools.addView(x); toolButtons.put(s,x);} tools.addView(panButton=button("Pan",()->{pan=!pan; refresh();}));
    // The grid toggle only redraws the board; it is neither saved nor restored.
    CheckBox grid=new CheckBox(this);grid.setText("Grid");grid.setTextColor(MUTED);grid.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{MINT,MUTED}));grid.setChecked(showGrid);grid.setOnCheckedChangeListener((v,checked)->{showGrid=checked;board.invalidate();});tools.addView(grid);
    // Unselect clears the pending pattern as well as the selection. The − and + buttons zoom about
    // the board's centre by a factor of 1.2.
    tools.addView(unselect=button("Unselect",()->{engine.unselect();pending=null;refresh();}));tools.addView(button("−",()->board.zoomBy(1/1.2f,board.getWidth()/2f,board.getHeight()/2f))); zoom=label("100%",10,MUTED); zoom.setGravity(Gravity.CENTER); tools.addView(zoom,new LinearLayout.LayoutParams(dp(50),ViewGroup.LayoutParams.WRAP_CONTENT)); tools.addView(button("+",()->board.zoomBy(1.2f,board.getWidth()/2f,board.getHeight()/2f))); tools.addView(button("Fit",()->board.fit(true)));

    HorizontalScrollView playScroll=new HorizontalScrollView(this);playScroll.setHorizontalScrollBarEnabled(false);playScroll.setBackgroundColor(PANEL); LinearLayout play=row(); pad(play,14);playScroll.addView(play); main.addView(playScroll);
    // Slider progress p, from 10 to 1000, sets speed to 100/p generations per second, which is a
    // duration of p/100 seconds. For example, p = 50 gives speed 2, a label of "0.50" and a 500 ms
    // tick. The starting progress is 100/speed, the inverse of that. The speed is saved only when
    // the slider is released. refresh() enables the wrap switch only on a bordered canvas.
    this.play=button("▶  Start",this::toggle); this.play.setTextColor(INK); this.play.setBackground(bg(MINT,8)); play.addView(this.play); Button step=button("Step",()->{pause();engine.step(true);refresh();persist();}); step.setContentDescription("Step"); play.addView(step); LinearLayout sw=column(); sw.setPadding(dp(16),0,dp(16),0); sw.addView(tempo=label("Duration (seconds) · "+String.format(Locale.US,"%.2f",1/engine.speed),10,MUTED)); SeekBar seek=new SeekBar(this); seek.setThumbTintList(ColorStateList.valueOf(MINT));seek.setProgressTintList(ColorStateList.valueOf(MINT));seek.setProgressBackgroundTintList(ColorStateList.valueOf(MUTED)); seek.setMin(10); seek.setMax(1000); seek.setProgress((int)(100/engine.speed)); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){engine.speed=100.0/Math.max(10,p); tempo.setText("Duration (seconds) · "+String.format(Locale.US,"%.2f",1/engine.speed));} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){persist();}}); sw.addView(seek,new LinearLayout.LayoutParams(dp(168),dp(28))); play.addView(sw); wrapSwitch=new Switch(this);wrapSwitch.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{MINT,MUTED}));wrapSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{MINT&0xffffff|0x66000000,MUTED&0xffffff|0x66000000}));wrapSwitch.setText("Wrap edges  ");wrapSwitch.setTextSize(11);wrapSwitch.setTextColor(MUTED);wrapSwitch.setChecked(engine.wrap);wrapSwitch.setOnCheckedChangeListener((v,on)->{engine.wrap=on;persist();});play.addView(wrapSwitch); status=label(message,11,MUTED); status.setMaxLines(2); status.setPadding(dp(20),dp(10),dp(20),dp(10)); main.addView(status);
    // Posting defers fit() until the board has been laid out and has a size. The second argument
    // resets the zoom to 100%.
    board.post(()->{board.fit(true,true);board.requestFocus();}); refresh(); }
  /**
   * The rows after index 2 become the pending pattern. The next touch on the board places it.
   */
  void selectPattern(int i){pause();pending=Arrays.copyOfRange(Patterns.DATA[i],3,Patterns.DATA[i].length);pendingName=Patterns.DATA[i][0];message="Move the preview and click to place "+pendingName+". Esc cancels.";refresh();}
  /**
   * Built-in patterns only. This dialog replaces the sidebar list on narrow screens.
   */
  void patternDialog(){String[] choices=new String[Patterns.DATA.length];for(int i=0;i<choices.length;i++)choices[i]=Patterns.DATA[i][0]+"  ·  "+Patterns.DATA[i][1];LinearLayout box=column();Dialog d=popup("Pattern Library",box);ScrollView scroll=new ScrollView(this);LinearLayout list=column();for(int i=0;i<choices.length;i++){int pick=i;list.addView(button(choices[i],()->{selectPattern(pick);d.dismiss();}));}scroll.addView(list);box.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(320)));box.addView(button("Close",d::dismiss));d.show();}

  /**
   * Returns early until build() has created the widgets. The stats line reads, for example,
   * "GENERATION  1,024     Live cells  37     Canvas: 64 × 48  ·  Running". Undo, Redo, Unselect
   * and Save to Pattern Library fade to 35% when they have nothing to act on.
   */
  void refresh(){ if(title==null)return; if(rulesText!=null)rulesText.setText("Birth: "+engine.birthCount+" neighbors.\nSurvival: "+engine.survivalMin+"–"+engine.survivalMax+" neighbors.");for(String tName:toolButtons.keySet()){Button tButton=toolButtons.get(tName);boolean selected=tName.equals(tool);tButton.setTextColor(selected?INK:TEXT);tButton.setBackground(bg(selected?MINT:PANEL,8));}if(panButton!=null){panButton.setTextColor(pan?INK:MINT);GradientDrawable background=bg(pan?MINT:Color.TRANSPARENT,8);background.setStroke(dp(1),MINT);panButton.setBackground(background);} redo.setEnabled(!engine.redos.isEmpty());redo.setAlpha(engine.redos.isEmpty()?.35f:1f); title.setText(engine.name); stats.setText(String.format(Locale.US,"GENERATION  %,d     Live cells  %,d     Canvas: %s  ·  %s",engine.generation,engine.population(),engine.borders?engine.cols+" × "+engine.rows:"Infinite",running?"Running":"Paused")); if(unselect!=null){unselect.setEnabled(!engine.selection().isEmpty());unselect.setAlpha(engine.selection().isEmpty()?.35f:1f);}if(savePatternButton!=null){boolean enabled=!engine.selection().isEmpty();savePatternButton.setEnabled(enabled);savePatternButton.setAlpha(enabled?1f:.35f);}if(wrapSwitch!=null)wrapSwitch.setEnabled(engine.borders);play.setText(running?"■  Stop":"▶  Start"); undo.setEnabled(!engine.history.isEmpty()); undo.setAlpha(engine.history.isEmpty()?.35f:1f); restart.setEnabled(engine.seed!=null); status.setText(message); board.invalidate(); if(populationGraph!=null)populationGraph.invalidate(); }
  /**
   * Starting waits one full interval before the first step rather than stepping right away.
   */
  void toggle(){ if(running)pause(); else { running=true; message="Running."; h.postDelayed(tick,(long)(1000.0/engine.speed)); } refresh(); }
  /**
   * Changes the message only if the simulation was running, so an explicit pause does not
   * overwrite other messages. It always autosaves. refresh() is skipped while status is still
   * null, before build() has run.
   */
  void pause(){ boolean was=running; running=false; h.removeCallbacks(tick); if(was)message=engine.equilibrium?"Paused · Equilibrium reached":"Paused."; persist(); if(status!=null)refresh(); }
  /**
   * Writes canvas.tmp, syncs it to disk, then renames it over canvas.life.json, so a crash leaves
   * either the old file or the new one whole. session.json records the saved fingerprint and the
   * canvas name for onCreate. A failure only sets message, which is shown at the next refresh().
   */
  void persist(){try{File temporary=new File(getFilesDir(),"canvas.tmp");try(FileOutputStream output=new FileOutputStream(temporary)){output.write(Documents.save(engine).getBytes(StandardCharsets.UTF_8));output.getFD().sync();}if(!temporary.renameTo(new File(getFilesDir(),"canvas.life.json")))throw new IOException("Could not finish saving.");write(new File(getFilesDir(),"session.json"),new JSONObject().put("saved",savedFingerprint).put("name",currentName).toString());}catch(Exception e){message="Could not autosave: "+e.getMessage();}}

  /**
   * Creates the private canvas folder on first use.
   */
  File library(){File d=new File(getFilesDir(),"Conway Game of Life Canvases");if(!d.exists())d.mkdirs();return d;}
  /**
   * Any failure to compare counts as unsaved, so the user is asked rather than losing work.
   */
  boolean dirty(){try{return !Documents.matchesSaved(engine,savedFingerprint);}catch(Exception e){return true;}}
  /**
   * Writes through a ".tmp" sibling, syncs it, then renames it, the same pattern persist() uses.
   */
  void write(File file,String text)throws IOException{File temporary=new File(file.getParentFile(),file.getName()+".tmp");try(FileOutputStream output=new FileOutputStream(temporary)){output.write(text.getBytes(StandardCharsets.UTF_8));output.getFD().sync();}if(!temporary.renameTo(file))throw new IOException("Could not finish saving.");}
  /**
   * Adds a caption and a single-line field to the box and returns the field so the caller can read
   * it.
   */
  EditText input(LinearLayout box,String labelText,String value){box.addView(label(labelText,12,MUTED));EditText e=new EditText(this);e.setSingleLine(true);e.setText(value);e.setTextColor(TEXT);e.setBackground(bg(INK,6));e.setPadding(dp(10),dp(8),dp(10),dp(8));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));p.setMargins(0,dp(6),0,dp(12));box.addView(e,p);return e;}
  void showError(String message){LinearLayout b=column();b.addView(label(message,13,TEXT));Dialog d=popup("Could not complete action",b);b.addView(button("Close",d::dismiss));d.show();}
  /**
   * afterSave runs only after a save succeeds, which lets confirmUnsaved() continue with a load,
   * import or close. A canvas that already has a file name offers to overwrite it or to save a
   * copy.
   */
  void saveCanvas(){saveCanvas(null);} void saveCanvas(Runnable afterSave){pause();if(currentName!=null){LinearLayout b=column();b.addView(label("Overwrite the saved canvas or save a new copy.",13,TEXT));Dialog d=popup("Save changes to "+engine.name+"?",b);b.addView(button("Save to Same Canvas",()->{if(writeCanvas(currentName,engine.name)){d.dismiss();if(afterSave!=null)afterSave.run();}}));b.addView(button("Save as New Canvas",()->{d.dismiss();nameCanvas(afterSave);}));b.addView(button("Cancel",d::dismiss));d.show();}else nameCanvas(afterSave);} 
  /**
   * Every character that is not a letter, digit, space, underscore or hyphen becomes "_", so
   * "Glider/2" is saved as "Glider_2.life.json". An existing file name is refused here;
   * overwriting is done by loading that canvas and choosing Save to Same Canvas.
   */
  void nameCanvas(Runnable afterSave){LinearLayout b=column();EditText name=input(b,"Name",engine.name);Dialog d=popup("Save Canvas",b);b.addView(button("Save",()->{String trimmed=name.getText().toString().trim();if(trimmed.isEmpty()){showError("Enter a canvas name.");return;}String file=trimmed.replaceAll("[^\\p{L}\\p{N} _-]","_")+".life.json";try{if(savedCanvases().containsKey(file)){showError("That name exists. Choose another or load it to overwrite.");return;}}catch(Exception e){showError(e.getMessage());return;}if(writeCanvas(file,trimmed)){d.dismiss();if(afterSave!=null)afterSave.run();}}));b.addView(button("Cancel",d::dismiss));d.show();}
  /**
   * Sets the engine's name before serialising, so the file stores the display name. Setting
   * savedFingerprint to the same JSON makes dirty() false right after the save.
   */
  boolean writeCanvas(String file,String displayName){try{engine.name=displayName;String json=Documents.save(engine);if(sharedTree!=null)writeShared(file,json);else write(new File(library(),file),json);currentName=file;savedFingerprint=json;message="Saved "+displayName;refresh();persist();return true;}catch(Exception e){showError(e.getMessage());return false;}}
  HashMap<String,Uri> savedCanvases()throws Exception{return sharedFiles(".life.json");}
  /**
   * Maps display names to URIs, keeping only names that end with the suffix; a null suffix keeps
   * every name. Local files get file URIs. In a shared tree, the tree's children are queried and a
   * document URI is built from each child's ID. If two entries share a name, the later one
   * replaces the earlier.
   */
  HashMap<String,Uri> sharedFiles(String suffixFilter)throws Exception{HashMap<String,Uri> files=new HashMap<>();if(sharedTree==null){File[] local=library().listFiles((d,n)->suffixFilter==null||n.endsWith(suffixFilter));if(local!=null)for(File f:local)files.put(f.getName(),Uri.fromFile(f));}else{Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(sharedTree,DocumentsContract.getTreeDocumentId(sharedTree));try(Cursor c=getContentResolver().query(children,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null)){while(c!=null&&c.moveToNext()){String n=c.getString(1);if(suffixFilter==null||n.endsWith(suffixFilter))files.put(n,DocumentsContract.buildDocumentUriUsingTree(sharedTree,c.getString(0)));}}}return files;}
  /**
   * Reuses a document with the same name or creates one in the tree root. Mode "wt" truncates, so
   * a shorter file leaves none of the old bytes behind.
   */
  void writeShared(String file,String json)throws Exception{Uri found=sharedFiles(null).get(file);if(found==null){Uri root=DocumentsContract.buildDocumentUriUsingTree(sharedTree,DocumentsContract.getTreeDocumentId(sharedTree));found=DocumentsContract.createDocument(getContentResolver(),root,"application/json",file);}if(found==null)throw new IOException("Could not create canvas.");try(OutputStream o=getContentResolver().openOutputStream(found,"wt")){o.write(json.getBytes(StandardCharsets.UTF_8));}}
  /**
   * The list is sorted without regard to case. Its height is 46 dp per entry, at least one entry
   * and at most 300 dp. Picking an entry loads it, records its name and a fresh fingerprint, drops
   * any pending pattern, rebuilds the UI and autosaves. A dirty canvas is confirmed first.
   */
  void loadCanvas(){pause();Runnable show=()->{try{HashMap<String,Uri> files=savedCanvases();List<String> names=new ArrayList<>(files.keySet());names.sort(String.CASE_INSENSITIVE_ORDER);LinearLayout b=column();Dialog d=popup("Load Canvas",b);if(names.isEmpty())b.addView(label("No saved canvases yet.",13,MUTED));ScrollView scroll=new ScrollView(this);LinearLayout list=column();scroll.addView(list);b.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.min(dp(300),dp(46)*Math.max(1,names.size()))));for(String name:names)list.addView(button(name.replace(".life.json",""),()->{try{Uri u=files.get(name);String raw=u.getScheme().equals("file")?read(new FileInputStream(u.getPath())):read(getContentResolver().openInputStream(u));Documents.load(engine,raw);currentName=name;savedFingerprint=Documents.save(engine);pending=null;message="Loaded "+name;d.dismiss();build();persist();}catch(Exception e){showError(e.getMessage());}}));b.addView(button("Cancel",d::dismiss));d.show();}catch(Exception e){showError(e.getMessage());}};if(dirty())confirmUnsaved(show);else show.run();}
  /**
   * Save sends the action through saveCanvas(), so it runs only if the save succeeds. Discard runs
   * it at once. Cancel drops it.
   */
  void confirmUnsaved(Runnable action){pause();LinearLayout b=column();b.addView(label("Your current canvas has unsaved changes.",13,TEXT));Dialog d=popup("Save your canvas changes?",b);b.addView(button("Save",()->{d.dismiss();saveCanvas(action);}));b.addView(button("Discard",()->{d.dismiss();action.run();}));b.addView(button("Cancel",d::dismiss));d.show();}
  /**
   * Request code 3 in onActivityResult(). The persistable flag lets the grant outlast a restart.
   */
  void chooseFolder(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);startActivityForResult(i,3);} 
  void open(){pause();if(dirty())confirmUnsaved(this::importFile);else importFile();}
  /**
   * Request code 1 in onActivityResult().
   */
  void importFile(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");startActivityForResult(i,1);}
  /**
   * A document without "v2_compatible" counts as compatible; only an explicit false blocks the
   * export. Request code 2 in onActivityResult(), with the canvas name as the suggested file name.
   */
  void exportFile(){pause();try{JSONObject c=new JSONObject(Documents.save(engine));if(!c.optBoolean("v2_compatible",true)){showError("This canvas exceeds 100 × 100. Please choose a smaller canvas. Save Canvas keeps the whole canvas locally.");return;}}catch(Exception e){showError(e.getMessage());return;}Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/json");i.putExtra(Intent.EXTRA_TITLE,engine.name+".life.json");startActivityForResult(i,2);} 
  /**
   * try-with-resources closes the stream it was given. The 16,000,000-byte limit is checked before
   * each chunk is appended, so memory never holds more than that. Bytes are decoded as UTF-8.
   */
  String read(InputStream input)throws IOException{try(input;ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n;while((n=input.read(b))!=-1){if(o.size()+n>16_000_000)throw new IOException("Choose a Life file smaller than 16 MB.");o.write(b,0,n);}return o.toString("UTF-8");}}
  /**
   * Cancelled or empty results are ignored. Code 3 keeps only the read and write grants actually
   * given and stores the tree URI where onCreate() reads it. Code 1 checks the rows and cols
   * fields against 100 before loading. It then clears currentName, so the next save asks for a
   * name, and sets the fingerprint so the imported canvas starts clean. Code 2 writes the export.
   * Any failure shows an error dialog.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(result!=RESULT_OK||data==null||data.getData()==null)return;try{if(code==3){sharedTree=data.getData();int flags=(data.getFlags()&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0?Intent.FLAG_GRANT_READ_URI_PERMISSION:0;if((data.getFlags()&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)!=0)flags|=Intent.FLAG_GRANT_WRITE_URI_PERMISSION;getContentResolver().takePersistableUriPermission(sharedTree,flags);getSharedPreferences("portable_files",MODE_PRIVATE).edit().putString("ConwayLifeLab.dataFolder.v1",sharedTree.toString()).apply();message="Using shared canvas folder.";}else if(code==1){String raw = read(getContentResolver().openInputStream(data.getData()));JSONObject imported=new JSONObject(raw);if(imported.optInt("rows")>100||imported.optInt("cols")>100)throw new IOException("This canvas exceeds 100 × 100. Please import a smaller canvas.");Documents.load(engine,raw);currentName=null;savedFingerprint=Documents.save(engine);message="Canvas loaded.";build();persist();}else if(code==2){try(OutputStream o=getContentResolver().openOutputStream(data.getData(),"wt")){o.write(Documents.save(engine).getBytes(StandardCharsets.UTF_8));}message="Canvas saved.";}refresh();}catch(Exception e){showError(e.getMessage());}}
  /**
   * Stops the tick so the simulation does not run in the background, and autosaves.
   */
  @Override protected void onPause(){super.onPause();pause();refresh();}
  /**
   * Called only when the activity handles the change itself. The engine keeps its state, and
   * build() picks the wide or narrow layout again for the new width.
   */
  @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);build();}

  /**
   * Action 0 kills the selected cells, 1 makes them live, and any other value inverts them, as the
   * messages record.
   */
  void editSelected(int action){pause();engine.editSelection(action);message=action==0?"Made selected cells dead.":action==1?"Made selected cells alive.":"Inverted selected cells.";board.keyboardCursor=true;refresh();persist();}
/**
 * While a text field has focus, every key goes to it, so typing never triggers shortcuts.
 */
@Override public boolean dispatchKeyEvent(KeyEvent event){if(getCurrentFocus() instanceof EditText)return super.dispatchKeyEvent(event);
    // Arrow keys move the cursor even when held, and Shift extends the selection. All other
    // shortcuts ignore auto-repeat. Letter keys switch tools or zoom; Ctrl or Meta chords copy,
    // paste, open, save, restart, undo and redo. Enter and Space edit the selection unless a view
    // other than the board has focus, which they press instead.
    if(event.getAction()==KeyEvent.ACTION_DOWN){int k=event.getKeyCode();if(k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT||k==KeyEvent.KEYCODE_DPAD_UP||k==KeyEvent.KEYCODE_DPAD_DOWN){board.navigate(k==KeyEvent.KEYCODE_DPAD_LEFT?-1:k==KeyEvent.KEYCODE_DPAD_RIGHT?1:0,k==KeyEvent.KEYCODE_DPAD_UP?-1:k==KeyEvent.KEYCODE_DPAD_DOWN?1:0,event.isShiftPressed());return true;}if(event.getRepeatCount()!=0)return super.dispatchKeyEvent(event);boolean mod=event.isCtrlPressed()||event.isMetaPressed();switch(event.getKeyCode()){case KeyEvent.KEYCODE_B:tool="Paint";refresh();return true;case KeyEvent.KEYCODE_C:if(mod){copySelection();return true;}break;case KeyEvent.KEYCODE_E:tool="Erase";refresh();return true;case KeyEvent.KEYCODE_F:board.fit(true);return true;case KeyEvent.KEYCODE_H: pan=!pan;refresh();return true;case KeyEvent.KEYCODE_O:if(mod){loadCanvas();return true;}break;case KeyEvent.KEYCODE_V:if(mod){pasteSelection();return true;}break;case KeyEvent.KEYCODE_PERIOD:pause();engine.step(true);refresh();persist();return true;case KeyEvent.KEYCODE_SPACE:if(getCurrentFocus()!=null&&getCurrentFocus()!=board)break;editSelected(2);return true;
// Cases that break instead of returning pass the key to super, so C, O, V, R, S, Y or Z pressed
// without Ctrl or Meta reaches the focused view. The minus key zooms out by 1/1.2, the inverse of
// plus and equals.
case KeyEvent.KEYCODE_PLUS:case KeyEvent.KEYCODE_EQUALS:board.zoomBy(1.2f,board.getWidth()/2f,board.getHeight()/2f);return true;case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_NUMPAD_ENTER:if(getCurrentFocus()!=null&&getCurrentFocus()!=board)break;editSelected(1);return true;case KeyEvent.KEYCODE_R:if(mod){pause();engine.restart();refresh();persist();return true;}break;case KeyEvent.KEYCODE_S:if(mod){saveCanvas();return true;}break;case KeyEvent.KEYCODE_Y:if(mod){pause();engine.redo();refresh();persist();return true;}break;case KeyEvent.KEYCODE_Z:if(mod){pause();engine.undo();message="Undid the latest change.";refresh();persist();return true;}break;case KeyEvent.KEYCODE_DEL:case KeyEvent.KEYCODE_FORWARD_DEL:editSelected(0);return true;case KeyEvent.KEYCODE_MINUS: board.zoomBy(1/1.2f,board.getWidth()/2f,board.getHeight()/2f);return true;case KeyEvent.KEYCODE_ESCAPE:engine.unselect();pending=null;board.keyboardCursor=true;refresh();return true;}}return super.dispatchKeyEvent(event);}
  /**
   * Each palette lists nine colours in field order: INK, PANEL, MINT, TEXT, MUTED, GRID, CURSOR,
   * SELECTION, PREVIEW. OR-ing with 0xff000000 forces full alpha, so the zero entries in the Light
   * palette become opaque black. The status and navigation bars take INK.
   */
  void applyTheme(){int[]p=theme.equals("Light")?new int[]{Color.WHITE,Color.rgb(240,240,240),0,0,Color.rgb(85,85,85),0,Color.rgb(0,0,255),Color.rgb(255,159,28),Color.rgb(104,211,145)}:theme.equals("Sepia")?new int[]{Color.rgb(245,234,211),Color.rgb(234,216,184),Color.rgb(90,53,29),Color.rgb(75,45,24),Color.rgb(109,74,40),Color.rgb(90,53,29),Color.rgb(138,90,43),Color.rgb(182,106,42),Color.rgb(157,107,54)}:new int[]{Color.rgb(9,17,17),Color.rgb(18,26,26),Color.rgb(115,232,176),Color.rgb(227,237,232),Color.rgb(140,159,152),Color.rgb(115,232,176),Color.rgb(138,180,255),Color.rgb(245,166,35),Color.rgb(162,242,207)};INK=p[0]|0xff000000;PANEL=p[1]|0xff000000;MINT=p[2]|0xff000000;TEXT=p[3]|0xff000000;MUTED=p[4]|0xff000000;GRID=p[5]|0xff000000;CURSOR=p[6]|0xff000000;SELECTION=p[7]|0xff000000;PREVIEW=p[8]|0xff000000;getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK);}
  /**
   * The private preferences.json is the copy onCreate() reads. The second copy goes to the library
   * or shared tree next to the canvases.
   */
  void savePreferences(){try{String json=new JSONObject().put("theme",theme).put("tour_seen",tourSeen).toString();write(new File(getFilesDir(),"preferences.json"),json);if(sharedTree!=null)writeShared("preferences.json",json);else write(new File(library(),"preferences.json"),json);}catch(Exception e){message=e.getMessage();}}
  /**
   * tourTargets maps a view to its tour area. tourAlphas keeps each highlighted view's alpha so it
   * can be restored. tourShade is the overlay for the current tour step.
   */
  final HashMap<String,Button> toolButtons=new HashMap<>(); final HashMap<View,String> tourTargets=new HashMap<>(); final HashMap<View,Float> tourAlphas=new HashMap<>(); Drawable tourShade;
  /**
   * The returned area names must match the "area" strings in tour.json for highlightTour() to find
   * targets. An empty string means the button is not a target.
   */
  String tourAreaFor(String s){switch(s){case"Edit Rules":return"Edit Rules";case"Specify Chart Size":return"Specify Chart Size";case"Pan": case"Erase": case"Paint": return "Tools"; case"▶  Start": case"Start": case"Step": return "Start";case"Save Canvas": case"Load Canvas": return "Save Canvas";case"Fit": return "Fit";case"Clear": case"Undo":case"Redo":case"Back":case"Reset Gen 0": return "Undo";case"Unselect":return"Unselect";case"Generate":return"Generate";case"Help":return"Help";case"Save to Pattern Library":return"Save to Pattern Library";case"Export": case"Import":return"Export";default:return"";}}
  /**
   * Highlighting adds a ring around each matching view and raises it to full alpha, so a faded
   * disabled button still shows. The overlay fills the root with black at 153/255 alpha. With the
   * even-odd fill, each target's rounded rectangle cuts a hole in the shade. Target positions are
   * converted from window coordinates to root coordinates on every draw, so the holes follow the
   * views.
   */
  void markTour(View v,String area){if(!area.isEmpty())tourTargets.put(v,area);} void clearTourHighlight(){if(tourShade!=null){root.getOverlay().remove(tourShade);tourShade=null;}for(View v:tourAlphas.keySet()){v.setForeground(null);v.setAlpha(tourAlphas.get(v));}tourAlphas.clear();} void highlightTour(String area){clearTourHighlight();List<View> targets=new ArrayList<>();for(View v:tourTargets.keySet())if(tourTargets.get(v).equals(area)){tourAlphas.put(v,v.getAlpha());targets.add(v);GradientDrawable ring=bg(Color.TRANSPARENT,8);ring.setStroke(dp(2),MINT);v.setForeground(ring);v.setAlpha(1f);}tourShade=new Drawable(){public void draw(Canvas c){Path p=new Path();p.setFillType(Path.FillType.EVEN_ODD);p.addRect(0,0,root.getWidth(),root.getHeight(),Path.Direction.CW);int[]offset=new int[2];root.getLocationInWindow(offset);for(View v:targets){if(!v.isShown())continue;Rect r=new Rect();if(!v.getGlobalVisibleRect(r))continue;r.offset(-offset[0],-offset[1]);p.addRoundRect(new RectF(r),dp(8),dp(8),Path.Direction.CW);}Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setColor(Color.argb(153,0,0,0));c.drawPath(p,paint);} public void setAlpha(int x){}public void setColorFilter(ColorFilter f){} public int getOpacity(){return PixelFormat.TRANSLUCENT;}};tourShade.setBounds(0,0,root.getWidth(),root.getHeight());root.getOverlay().add(tourShade);} void startTour(){pause();tourIndex=0;showTour();}
  /**
   * "{MOD}" in the step text is replaced with "Ctrl". Skip, Finish and cancelling the dialog all
   * mark the tour as seen. The dismiss listener can run after the next step has already made its
   * own shade, so it clears only when the shade is still this step's. The dialog's dim is turned
   * off so only the shade darkens the screen.
   */
  void showTour(){if(tour.length()==0)return;JSONObject step=tour.optJSONObject(tourIndex);LinearLayout b=column();b.addView(label("GUIDED TOUR · "+(tourIndex+1)+" / "+tour.length(),11,MUTED));TextView text=label(step.optString("text").replace("{MOD}","Ctrl"),14,TEXT);text.setLineSpacing(dp(4),1);b.addView(text);Dialog d=popup(step.optString("title"),b);LinearLayout nav=row();nav.addView(button("Skip",()->{tourSeen=true;savePreferences();clearTourHighlight();d.dismiss();}));if(tourIndex>0)nav.addView(button("Back",()->{--tourIndex;clearTourHighlight();d.dismiss();showTour();}));nav.addView(button(tourIndex==tour.length()-1?"Finish":"Next",()->{clearTourHighlight();d.dismiss();if(tourIndex==tour.length()-1){tourSeen=true;savePreferences();}else{tourIndex++;showTour();}}));b.addView(nav);d.setOnCancelListener(x->{tourSeen=true;savePreferences();});highlightTour(step.optString("area"));Drawable expected=tourShade;d.setOnDismissListener(x->{if(tourShade==expected)clearTourHighlight();});d.show();d.getWindow().setDimAmount(0f);}
  /**
   * Used from the narrow layout's menu. It saves and rebuilds just as the sidebar spinner does.
   */
  void themeDialog(){LinearLayout b=column();Dialog d=popup("Theme",b);for(String t:new String[]{"Dark","Light","Sepia"})b.addView(button(t,()->{theme=t;applyTheme();savePreferences();d.dismiss();build();}));d.show();}
  /**
   * Copies the saved rows into pending; the next board touch places them.
   */
  void selectCustom(int index){JSONObject p=customPatterns.optJSONObject(index);JSONArray r=p.optJSONArray("rows");if(r==null)return;pending=new String[r.length()];for(int i=0;i<r.length();i++)pending[i]=r.optString(i);pendingName=p.optString("name");pause();message="Move the preview and click to place "+pendingName;refresh();}
  /**
   * Nothing happens when copiedRows() returns null. Names must be unique. If writing patterns.json
   * fails, the new entry is removed again so memory matches the file. The portable copy stores the
   * cells as 0 and 1, with cols taken from the first row's length, and is named with the same
   * character replacement as canvases. build() then shows the new entry.
   */
  void savePattern(){String[] rows=engine.copiedRows();if(rows==null)return;LinearLayout b=column();EditText name=input(b,"Pattern name","My pattern");Dialog d=popup("Save to Pattern Library",b);b.addView(button("Save",()->{String n=name.getText().toString().trim();try{if(n.isEmpty())throw new IOException("Enter a name.");for(int i=0;i<customPatterns.length();i++)if(n.equals(customPatterns.getJSONObject(i).optString("name")))throw new IOException("That pattern name exists.");customPatterns.put(new JSONObject().put("name",n).put("rows",new JSONArray(Arrays.asList(rows))));try{write(new File(getFilesDir(),"patterns.json"),customPatterns.toString());}catch(IOException e){customPatterns.remove(customPatterns.length()-1);throw e;}JSONArray grid=new JSONArray();for(String row:rows){JSONArray cells=new JSONArray();for(int x=0;x<row.length();x++)cells.put(row.charAt(x)=='O'?1:0);grid.put(cells);}JSONObject portable=new JSONObject().put("type","pattern").put("version",1).put("name",n).put("rows",rows.length).put("cols",rows[0].length()).put("grid",grid);String file=n.replaceAll("[^\\p{L}\\p{N} _-]","_")+".pattern.json";if(sharedTree!=null)writeShared(file,portable.toString());else write(new File(library(),file),portable.toString());d.dismiss();build();}catch(Exception err){showError(err.getMessage());}}));b.addView(button("Cancel",d::dismiss));d.show();}
  /**
   * The clip text is "life-pattern:" followed by a JSON array of row strings, for example
   * life-pattern:["O.","OO"].
   */
  void copySelection(){String[]rows=engine.copiedRows();if(rows==null)return;((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Life selection","life-pattern:"+new JSONArray(Arrays.asList(rows))));message="Copied selection.";refresh();} 
  /**
   * 13 is the length of the "life-pattern:" prefix. The paste needs 1 to 512 rows, each at most
   * 512 characters of 'O' and '.'. Any other clip text, or a pattern that fails these checks, is
   * ignored without a message. A valid pattern is placed at the keyboard cursor.
   */
  void pasteSelection(){try{ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(!cm.hasPrimaryClip()){message="Copy a Life selection first.";refresh();return;}String value=cm.getPrimaryClip().getItemAt(0).coerceToText(this).toString();if(value.startsWith("life-pattern:")){JSONArray a=new JSONArray(value.substring(13));if(a.length()==0||a.length()>512)return;String[]rows=new String[a.length()];for(int i=0;i<rows.length;i++){rows[i]=a.getString(i);if(rows[i].length()>512||!rows[i].matches("[O.]*"))return;}pause();engine.place(rows,engine.cursorX,engine.cursorY,true);message="Pasted at the cursor.";refresh();persist();}}catch(Exception e){showError(e.getMessage());}}
  /**
   * Reads the field again here because it may still have focus, and then its focus-loss listener
   * has not clamped the value.
   */
  void generate(){if(densityInput!=null){try{density=Math.max(0,Math.min(100,Integer.parseInt(densityInput.getText().toString())));}catch(NumberFormatException ignored){density=25;}densityInput.setText(String.valueOf(density));}
 // The percentage becomes a fraction, so 25 becomes 0.25. A bordered canvas fills all of it; an
 // infinite canvas fills only the cells the board currently shows.
 if(engine.borders)engine.randomize(density/100.0);else{int[]r=board.visibleRegion();engine.randomizeRegion(density/100.0,r[0],r[1],r[2],r[3]);}}
  /**
   * Parse errors and rule errors from configureRules() both end in an error dialog, and the dialog
   * stays open.
   */
  void editRules(){pause();LinearLayout b=column();EditText survivalMin=input(b,"Survival minimum",String.valueOf(engine.survivalMin));EditText survivalMax=input(b,"Survival maximum",String.valueOf(engine.survivalMax));EditText birth=input(b,"Birth count",String.valueOf(engine.birthCount));b.addView(label("Counts 0–8. Birth at zero requires a finite canvas.",11,MUTED));Dialog d=popup("Edit Rules",b);b.addView(button("Reset to Classic Conway",()->{survivalMin.setText("2");survivalMax.setText("3");birth.setText("3");}));b.addView(button("Apply",()->{try{engine.configureRules(Integer.parseInt(survivalMin.getText().toString()),Integer.parseInt(survivalMax.getText().toString()),Integer.parseInt(birth.getText().toString()));d.dismiss();refresh();persist();}catch(Exception e){showError(e.getMessage());}}));b.addView(button("Cancel",d::dismiss));d.show();}
  /**
   * Infinite keeps the current cols and rows in the call and changes only the border flag. Each
   * successful change refits the view to the canvas.
   */
  void editBorders(){pause();LinearLayout b=column();EditText width=input(b,"Width (columns)",String.valueOf(engine.cols));EditText height=input(b,"Height (rows)",String.valueOf(engine.rows));b.addView(label("Choose 5–512. Outside cells are removed; Undo restores them.",11,MUTED));Dialog d=popup("Specify Chart Size",b);b.addView(button("Apply",()->{try{engine.configureBorders(true,Integer.parseInt(width.getText().toString()),Integer.parseInt(height.getText().toString()));d.dismiss();refresh();board.fit(true);persist();}catch(Exception e){showError(e.getMessage());}}));b.addView(button("Infinite",()->{try{engine.configureBorders(false,engine.cols,engine.rows);d.dismiss();refresh();board.fit(true);persist();}catch(Exception e){showError(e.getMessage());}}));b.addView(button("Cancel",()->{d.dismiss();refresh();}));d.show();}
  /**
   * Asks first when the canvas is dirty. Once the user saves or discards, allowClose lets finish()
   * close the activity.
   */
  @Override public void onBackPressed(){if(allowClose||!dirty()){super.onBackPressed();return;}confirmUnsaved(()->{allowClose=true;finish();});}
/**
 * The y range is the series maximum plus 12%, with the maximum at least 1, which leaves headroom
 * above the peak. Points spread from 15 dp to the width minus 15 dp. For example, with series
 * [0,50,100] the range is 112, so the value 100 plots at 32 dp + (1 − 100/112)·(height − 41 dp). A
 * dot marks the latest value.
 */
final class PopulationGraph extends View{final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final Path path=new Path();PopulationGraph(){super(MainActivity.this);setContentDescription("Live cells over time");setFocusable(false);}@Override protected void onDraw(Canvas c){super.onDraw(c);p.setStyle(Paint.Style.FILL);p.setColor(PANEL);c.drawRoundRect(0,0,getWidth(),getHeight(),dp(12),dp(12),p);p.setColor(MUTED);p.setTextSize(dp(11));c.drawText("Live cells over time",dp(12),dp(20),p);int[]series=engine.populationSeries();int max=1;for(int s:series)max=Math.max(max,s);double range=Math.max(1,max*1.12);path.reset();float lastX=0,lastY=0;for(int i=0;i<series.length;i++){lastX=dp(15)+i/(float)Math.max(1,series.length-1)*Math.max(1,getWidth()-dp(30));lastY=dp(32)+(float)(1-series[i]/range)*Math.max(1,getHeight()-dp(41));if(i==0)path.moveTo(lastX,lastY);else path.lineTo(lastX,lastY);}p.setColor(MINT);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2));p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);c.drawPath(path,p);p.setStyle(Paint.Style.FILL);c.drawCircle(lastX,lastY,dp(3),p);}}

/**
 * Maps cell (x, y) to screen point (ox + x·scale, oy + y·scale).
 */
final class BoardView extends View {
    /**
     * scale is pixels per cell, ox and oy are the screen position of cell (0, 0), and pointerX and
     * pointerY are the hovered cell used to place the preview. The touch flags are reset on each
     * ACTION_DOWN.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); float scale = dp(12), ox = 0, oy = 0; int pointerX = 80, pointerY = 50; final ScaleGestureDetector pinch; boolean placed, hasLast, panning, multiple,selecting; int lastCX, lastCY; float lastX, lastY;boolean keyboardCursor=true;
    /**
     * The pinch gesture zooms about its focal point.
     */
    BoardView(Context c){ super(c); setDefaultFocusHighlightEnabled(false); setFocusable(true); setFocusableInTouchMode(true); setContentDescription("Canvas. Drag to paint. Use Pan to pan, pinch or scroll to zoom."); pinch = new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){public boolean onScale(ScaleGestureDetector d){ zoomBy(d.getScaleFactor(),d.getFocusX(),d.getFocusY()); return true;}}); }
    /**
     * With resetScale and live cells, the target is their bounding box plus 8 cells on each side.
     * Otherwise it is the whole bordered grid. The scale fits that box, clamped to 2–28 dp, or is
     * 12 dp when reset is true. For example, at density 1 a 600×400 view and cells 0..9 give the
     * box −8..17, 26 cells wide, so the scale is min(23.1, 15.4) = 15.4. The box is then centred.
     */
    void fit(boolean resetScale){fit(resetScale,false);} void fit(boolean resetScale,boolean reset){ int l=0,t=0,r=engine.cols-1,b=engine.rows-1; if(resetScale&&engine.population()>0){ l=Integer.MAX_VALUE;r=Integer.MIN_VALUE;t=Integer.MAX_VALUE;b=Integer.MIN_VALUE; for(LifeEngine.Cell c:engine.live()){l=Math.min(l,c.x);r=Math.max(r,c.x);t=Math.min(t,c.y);b=Math.max(b,c.y);} l-=8;t-=8;r+=8;b+=8; } scale=reset?dp(12):Math.max(dp(2),Math.min(dp(28),Math.min((float)getWidth()/(r-l+1),(float)getHeight()/(b-t+1)))); ox=getWidth()/2f-(l+r+1)/2f*scale; oy=getHeight()/2f-(t+b+1)/2f*scale; if(!cursorCentered&&getWidth()>0&&getHeight()>0){engine.cursorX=(int)Math.floor((getWidth()/2f-ox)/scale);engine.cursorY=(int)Math.floor((getHeight()/2f-oy)/scale);pointerX=engine.cursorX;pointerY=engine.cursorY;cursorCentered=true;}updateZoom();invalidate(); }
    /**
     * The percentage is relative to 12 dp, so a scale of 24 dp reads "200%".
     */
    void updateZoom(){if(zoom!=null)zoom.setText((int)(scale/dp(12)*100)+"%");}
    /**
     * Clamps the scale to 2–48 dp and shifts the offset so the cell under (x, y) stays still. For
     * example, with ox = 0, x = 100 and a factor of 2, ox becomes 100 − 100·2 = −100.
     */
    void zoomBy(float factor,float x,float y){float old=scale;scale=Math.max(dp(2),Math.min(dp(48),scale*factor));float ratio=scale/old;ox=x-(x-ox)*ratio;oy=y-(y-oy)*ratio;updateZoom();invalidate();}
    /**
     * Moves the offset by half of each size change so the view's centre stays on the same cells.
     */
    @Override protected void onSizeChanged(int w,int h,int oldW,int oldH){if(oldW>0){ox+=(w-oldW)/2f;oy+=(h-oldH)/2f;}super.onSizeChanged(w,h,oldW,oldH);}
    /**
     * Returns the left and top cells, then the width and height in cells, rounded up and at least
     * 1.
     */
    int[] visibleRegion(){return new int[]{(int)Math.floor(-ox/scale),(int)Math.floor(-oy/scale),Math.max(1,(int)Math.ceil(getWidth()/scale)),Math.max(1,(int)Math.ceil(getHeight()/scale))};}
    /**
     * Points outside the engine's valid area leave the previous pointer cell in place.
     */
    void pointer(float x,float y){int cx=(int)Math.floor((x-ox)/scale),cy=(int)Math.floor((y-oy)/scale);if(engine.valid(cx,cy)){pointerX=cx;pointerY=cy;}invalidate();}
    /**
     * On a bordered canvas, the range of drawn cells and the grid lines are clipped to the board.
     * Grid lines are skipped below 5 dp per cell.
     */
    @Override protected void onDraw(Canvas c){c.drawColor(INK); int[]region=visibleRegion();int startX=engine.borders?Math.max(0,region[0]):region[0],startY=engine.borders?Math.max(0,region[1]):region[1],endX=engine.borders?Math.min(engine.cols,region[0]+region[2]+1):region[0]+region[2]+1,endY=engine.borders?Math.min(engine.rows,region[1]+region[3]+1):region[1]+region[3]+1; if(showGrid&&scale>=dp(5)){p.setColor(GRID);p.setStrokeWidth(1);for(int x=startX;x<=endX;x++){float a=engine.borders?Math.max(0f,oy):0,b=engine.borders?Math.min(getHeight(),oy+engine.rows*scale):getHeight();c.drawLine(ox+x*scale,a,ox+x*scale,b,p);}for(int y=startY;y<=endY;y++){float a=engine.borders?Math.max(0f,ox):0,b=engine.borders?Math.min(getWidth(),ox+engine.cols*scale):getWidth();c.drawLine(a,oy+y*scale,b,oy+y*scale,p);}}
        // Live cells outside the view are skipped. A 1 dp gap separates cells at 6 dp and up. The
        // preview is centred on the pointer: a 3×3 pattern at (10, 10) starts at (9, 9), and an
        // outline frames its full bounds. The keyboard cursor rectangle is inset by 1 px.
        p.setColor(MINT); float gap=scale>=dp(6)?dp(1):0; for(LifeEngine.Cell cell:engine.live()){float x=ox+cell.x*scale,y=oy+cell.y*scale; if(x+scale<0||y+scale<0||x>getWidth()||y>getHeight())continue; c.drawRect(x+gap,y+gap,x+scale-gap,y+scale-gap,p);} p.setColor(SELECTION);p.setAlpha(80);for(LifeEngine.Cell selected:engine.selection()){float x=ox+selected.x*scale,y=oy+selected.y*scale;c.drawRect(x,y,x+scale,y+scale,p);}p.setAlpha(255);if(pending!=null){int pw=0;for(String r:pending)pw=Math.max(pw,r.length());p.setColor(PREVIEW);p.setAlpha(160);for(int y=0;y<pending.length;y++)for(int x=0;x<pending[y].length();x++)if(pending[y].charAt(x)=='O'&&engine.valid(pointerX-pw/2+x,pointerY-pending.length/2+y)){float a=ox+(pointerX-pw/2+x)*scale,b=oy+(pointerY-pending.length/2+y)*scale;c.drawRect(a+gap,b+gap,a+scale-gap,b+scale-gap,p);}p.setAlpha(255);p.setStyle(Paint.Style.STROKE);c.drawRect(ox+(pointerX-pw/2)*scale,oy+(pointerY-pending.length/2)*scale,ox+(pointerX-pw/2+pw)*scale,oy+(pointerY-pending.length/2+pending.length)*scale,p);p.setStyle(Paint.Style.FILL);} if(engine.borders){p.setColor(MUTED);p.setStyle(Paint.Style.STROKE);c.drawRect(ox,oy,ox+engine.cols*scale,oy+engine.rows*scale,p);p.setStyle(Paint.Style.FILL);} if(keyboardCursor){p.setColor(CURSOR);p.setStrokeWidth(dp(2));p.setStyle(Paint.Style.STROKE);c.drawRect(ox+engine.cursorX*scale+1,oy+engine.cursorY*scale+1,ox+(engine.cursorX+1)*scale-1,oy+(engine.cursorY+1)*scale-1,p);p.setStyle(Paint.Style.FILL);}}
    /**
     * Fills every cell on the straight line from the last cell to this one, so a fast drag leaves
     * no gaps. steps is the larger of the x and y distances. For example, (0,0) to (4,2) sets
     * (0,0), (1,1), (2,1), (3,2) and (4,2).
     */
    void paint(float x,float y){int cx=(int)Math.floor((x-ox)/scale),cy=(int)Math.floor((y-oy)/scale);if(!hasLast){lastCX=cx;lastCY=cy;}int steps=Math.max(1,Math.max(Math.abs(cx-lastCX),Math.abs(cy-lastCY)));for(int i=0;i<=steps;i++)engine.set(Math.round(lastCX+(cx-lastCX)*i/(float)steps),Math.round(lastCY+(cy-lastCY)*i/(float)steps),!tool.equals("Erase"));lastCX=cx;lastCY=cy;hasLast=true;refresh();}
    /**
     * When the cursor comes within one cell of an edge, the view recentres on that axis. The
     * message shows 1-based cell numbers.
     */
    void navigate(int dx,int dy,boolean extend){engine.moveCursor(dx,dy,extend);keyboardCursor=true;float sx=ox+(engine.cursorX+.5f)*scale,sy=oy+(engine.cursorY+.5f)*scale;if(sx<scale||sx>getWidth()-scale)ox+=getWidth()/2f-sx;if(sy<scale||sy>getHeight()-scale)oy+=getHeight()/2f-sy;message=extend?"Selected "+engine.selection().size()+" cells.":"Cell "+(engine.cursorX+1)+", "+(engine.cursorY+1)+".";refresh();}
    /**
     * Uses the same line fill as paint(), but ignores touches outside the valid area. performClick
     * is overridden so the board reports clicks for accessibility.
     */
    void select(float x,float y){int cx=(int)Math.floor((x-ox)/scale),cy=(int)Math.floor((y-oy)/scale);if(!engine.valid(cx,cy))return;if(!hasLast){lastCX=cx;lastCY=cy;}int steps=Math.max(1,Math.max(Math.abs(cx-lastCX),Math.abs(cy-lastCY)));for(int i=0;i<=steps;i++)engine.select(Math.round(lastCX+(cx-lastCX)*i/(float)steps),Math.round(lastCY+(cy-lastCY)*i/(float)steps));lastCX=cx;lastCY=cy;hasLast=true;keyboardCursor=true;message="Selected "+engine.selection().size()+" cells.";refresh();} @Override public boolean performClick(){super.performClick();return true;}
    /**
     * The pinch detector sees every event first, so it can track pinches alongside strokes.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {pinch.onTouchEvent(event); int a=event.getActionMasked();
        // Holding Alt pans and holding Shift selects, in addition to the Pan toggle. A pending
        // pattern is placed on the first touch; placed then makes the rest of that touch do
        // nothing. Painting takes one checkpoint here, so a whole stroke is a single undo step.
        if(a==MotionEvent.ACTION_DOWN){requestFocus();lastX=event.getX();lastY=event.getY();hasLast=false;multiple=false;placed=false;panning=pan||(event.getMetaState()&KeyEvent.META_ALT_ON)!=0;selecting=(event.getMetaState()&KeyEvent.META_SHIFT_ON)!=0;if(pending!=null&&!panning){pointer(event.getX(),event.getY());pause();engine.place(pending,pointerX,pointerY);pending=null;placed=true;refresh();persist();return true;}if(selecting)select(event.getX(),event.getY());else if(!panning){engine.unselect();pause();engine.checkpoint();paint(event.getX(),event.getY());}return true;}
        // A second finger means a pinch, not a stroke, so undo rolls back the checkpoint taken on
        // ACTION_DOWN and removes the cells the first finger already painted. Only the first extra
        // finger does so. Panning and selecting take no checkpoint, and a pattern placed by this
        // touch stays, so nothing is undone for them.
        if(a==MotionEvent.ACTION_POINTER_DOWN){if(!multiple&&!placed&&!panning&&!selecting){engine.undo();refresh();}multiple=true;return true;}
        // Moves are ignored during a pinch or multi-finger touch. Panning adds the finger's
        // movement since the last event to the offset.
        if(a==MotionEvent.ACTION_MOVE){if(placed)return true;if(!multiple&&!pinch.isInProgress()){if(selecting)select(event.getX(),event.getY());else if(panning){ox+=event.getX()-lastX;oy+=event.getY()-lastY;invalidate();}else paint(event.getX(),event.getY());lastX=event.getX();lastY=event.getY();}return true;}
        // At generation 0 the drawing is remembered as the seed, which Reset Gen 0 returns to.
        // This also runs after pans and selections.
        if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){performClick();hasLast=false;if(engine.generation==0)engine.rememberSeed();persist();refresh();return true;}return true;}
/**
 * A mouse hover moves the preview. Each scroll notch zooms by 1.15 about the pointer, so a value
 * of −1 divides the scale by 1.15.
 */
@Override public boolean onGenericMotionEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_HOVER_MOVE){pointer(event.getX(),event.getY());return true;}if(event.getAction()==MotionEvent.ACTION_SCROLL){zoomBy((float)Math.pow(1.15,event.getAxisValue(MotionEvent.AXIS_VSCROLL)),event.getX(),event.getY());return true;}return super.onGenericMotionEvent(event);}}
/**
 * Draws a thumbnail from a pattern array whose rows start at index 3. The cell size is the largest
 * that fits both width and height. Each cell is drawn one pixel smaller, but at least 1 pixel,
 * which leaves a gap between cells.
 */
final class SeedView extends View{final String[]p;final Paint c=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);SeedView(Context x,String[]v){super(x);p=v;}@Override protected void onDraw(Canvas canvas){int w=1;for(int i=3;i<p.length;i++)w=Math.max(w,p[i].length());float s=Math.min(getWidth()/(float)w,getHeight()/(float)(p.length-3));c.setColor(MINT);for(int y=3;y<p.length;y++)for(int x=0;x<p[y].length();x++)if(p[y].charAt(x)=='O')canvas.drawRect((getWidth()-w*s)/2+x*s,(getHeight()-(p.length-3)*s)/2+(y-3)*s,(getWidth()-w*s)/2+x*s+Math.max(1,s-1),(getHeight()-(p.length-3)*s)/2+(y-3)*s+Math.max(1,s-1),c);}}
}
