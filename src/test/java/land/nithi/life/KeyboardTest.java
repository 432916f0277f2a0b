package land.nithi.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.app.Instrumentation;
import org.junit.Test;

public class KeyboardTest extends Driver {
    void syncFocus() {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
    }

    @Test
    public void touchingTheBoardTakesTheKeysBackFromRandomPercent() throws Exception {
        new Instrumentation().setInTouchMode(true);
        launch();
        assertTrue(activity.board.isInTouchMode());
        activity.densityInput.requestFocus();
        syncFocus();
        activity.densityInput.setText("40");
        touch(MotionEvent.ACTION_DOWN, 70, 45, 0);
        touch(MotionEvent.ACTION_UP, 70, 45, 0);
        syncFocus();
        key(KeyEvent.KEYCODE_PERIOD, 0);
        assertEquals(1, activity.engine.generation);
    }
}
