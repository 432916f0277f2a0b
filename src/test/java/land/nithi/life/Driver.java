/*
 * Base for the activity tests: runs MainActivity under Robolectric with wide-phone qualifiers and
 * offers user-level actions to subclasses. Each action finds its target by visible text or board
 * cell and drives it through the real view or dispatch call. It then drains the main looper so
 * posted work has finished before the next assertion. Every launch or start replaces the activity
 * and controller fields, so a test can relaunch mid-way and keep using the same helpers.
 */
package land.nithi.life;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drives MainActivity as a user does: launches, clicks by text, types, keys and touches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.WIDE)
public abstract class Driver {
    /**
     * The activity under test, replaced on each start. Every helper reads from it.
     */
    MainActivity activity;
    /**
     * Kept so a test can drive lifecycle steps such as pause.
     */
    ActivityController<MainActivity> controller;

    /** A launch with the first-run tour already seen. */
    MainActivity launch() throws Exception {
        // Writes the preferences file only when absent, so a file left by an earlier launch, such
        // as one holding a chosen theme, survives a relaunch.
        File prefs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "preferences.json");
        if (!prefs.exists()) write(prefs, "{\"tour_seen\":true}");
        return start();
    }

    MainActivity start() {
        // setup takes the activity through create, start and resume before it is read back.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted UI work, so callers see its
        // effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders so tests can write into folders the app has not made yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    String read(String name) throws Exception {
        // Reads a path relative to the app's files directory as UTF-8. A path with .. can reach a
        // sibling such as the cache directory.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** The view showing this text, in the open dialogs first, newest first, then on the screen. */
    View find(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, and hidden ones are skipped, so a label also present
        // behind a dialog resolves to the copy in front.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        // Depth-first search returning the first exact text match, or null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    void click(String text) {
        View view = find(text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Answers the picker that the activity started last with this Uri; returns the picker's intent. */
    Intent pick(Uri uri) {
        // Takes the latest startActivityForResult intent recorded by the shadow and answers it
        // with OK, the Uri and read/write grant flags, as a document picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        return picker;
    }

    /** Picks an item of the "•••" menu. */
    void menu(String item) {
        click("•••");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never really shown, so each item whose title matches is passed straight to
        // its click listener. An unknown title does nothing.
        for (int i = 0; i < popup.getMenu().size(); i++) if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        idle();
    }

    /** Types into the field that follows this label. */
    void type(String label, String value) {
        View name = find(label);
        assertNotNull(label, name);
        ViewGroup box = (ViewGroup) name.getParent();
        ((TextView) box.getChildAt(box.indexOfChild(name) + 1)).setText(value);
    }

    void key(int code, int meta) {
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same meta state, so handlers on either edge see the modifier.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        idle();
    }

    /** A touch at the middle of cell (x, y) of the board. */
    void touch(int action, int x, int y, int meta) {
        MainActivity.BoardView board = activity.board;
        long now = SystemClock.uptimeMillis();
        // Screen position is the board origin plus half a cell past the cell's corner. For
        // example, x 2 with ox 10 and scale 20 gives 10 + 2.5 × 20 = 60.
        MotionEvent event = MotionEvent.obtain(now, now, action, board.ox + (x + .5f) * board.scale, board.oy + (y + .5f) * board.scale, meta);
        board.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** One more finger lands on the board while the earlier ones stay down; index counts from 0. */
    void finger(int index) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[index + 1];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[index + 1];
        for (int i = 0; i <= index; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i sits at (100+40i, 100+40i), so finger(2) sends three pointers, the last at
            // (180,180).
            coords[i].x = coords[i].y = 100 + 40 * i;
        }
        long now = SystemClock.uptimeMillis();
        // The new pointer's index is packed into the pointer-down action, and index + 1 pointers
        // are sent, so the earlier fingers are reported as still down.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, index + 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.board.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A drag over the board from one cell to another. */
    void stroke(int fromX, int fromY, int toX, int toY, int meta) {
        // Only one move event is sent from start to end, so any cells between them are filled in
        // by the board itself.
        touch(MotionEvent.ACTION_DOWN, fromX, fromY, meta);
        touch(MotionEvent.ACTION_MOVE, toX, toY, meta);
        touch(MotionEvent.ACTION_UP, toX, toY, meta);
    }

    String stats() {
        return activity.stats.getText().toString();
    }

    String status() {
        return activity.status.getText().toString();
    }
}
