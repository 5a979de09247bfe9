// The start command (README): starts the stand-in servers, launches StartActivity under Robolectric
// through the real App as a user would, lets the app settle on a screen, prints that screen's
// activity and visible texts, and saves a screenshot to target/start.png. With -Dphone=<number> it
// logs in through LoginActivity: the user types the number, accepts the terms, asks for the code,
// reads the code from the "SMS" the API stand-in sent and types it.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=48501234567]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.LoginActivity;
import com.quanenor.tma.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity screen;

    @Test
    public void start() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            screen = Robolectric.buildActivity(StartActivity.class).setup().get();
            // The user allows what the start screen asks for.
            String[] asked = shadowOf(screen).getLastRequestedPermission() == null ? null
                    : shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            if (asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                int[] granted = new int[asked.length];
                screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, granted);
            }
            settle();
            String phone = System.getProperty("phone", "");
            if (!phone.isEmpty() && screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.phone_number_edit_text)).setText(phone);
                screen.findViewById(R.id.accept_policy_pi).performClick();
                screen.findViewById(R.id.ok_button).performClick();
                settle();
                ((EditText) screen.findViewById(R.id.password_edit_text)).setText(standIns.api.sentSms.get(phone));
                screen.findViewById(R.id.ok_button).performClick();
                settle();
            }
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            standIns.stop();
        }
    }

    /**
     * Runs the app for a while (its delays, its background work), following each screen it opens.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("Handed to another app: " + next);
            } else if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                i = 0;
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
