/*
 * Stand-in for the phone: Robolectric hosts MainActivity with the project's manifest, resources and
 * assets on a wide screen (sidebar) or, with -Dscreen=narrow, a phone's narrow one. It lets the main
 * looper run past the first-run tour's delay, draws the window (and a dialog showing over it) into
 * target/screen.png and prints the title, stats and status lines. Start: mvn -q test -Dtest=Phone
 */
package land.nithi.life;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.WIDE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String WIDE = "w1280dp-h800dp", NARROW = "w411dp-h891dp";

    @Test
    public void start() throws Exception {
        if ("narrow".equals(System.getProperty("screen"))) RuntimeEnvironment.setQualifiers(NARROW);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (activity.activeDialog != null && activity.activeDialog.isShowing()) {
            View dialog = activity.activeDialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.title.getText() + "\n" + activity.stats.getText() + "\n" + activity.status.getText());
    }
}
