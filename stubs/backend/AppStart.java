/*
 * Start check, not part of the app: runs the app the way a user opens it, against the backend
 * stand-in (chatbackend.BackendStandIn, which stands in for https://chatbot-backend.example/).
 * It starts the stand-in on a free port, points the app at it (system property whatsappbot.backend),
 * launches MainActivity, follows the screen MainActivity starts and prints which screen is showing.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import chatbackend.BackendStandIn;

import com.syterio.whatsappbot.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void openTheApp() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0);
        String previous = System.getProperty("whatsappbot.backend");
        System.setProperty("whatsappbot.backend", backend.baseUrl());
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull("MainActivity started no screen", next);
            assertNotNull("MainActivity started an implicit intent: " + next, next.getComponent());

            Class<? extends Activity> screenClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
            waitForBackConfig(backend);

            String name = screenClass.getSimpleName();
            String state = screen.isFinishing() ? "it closed at once"
                    : name.replace("Activity", "").toLowerCase() + " screen is showing";
            System.out.println("Screen reached: " + name + " (" + state + ")");
        } finally {
            if (previous == null) {
                System.clearProperty("whatsappbot.backend");
            } else {
                System.setProperty("whatsappbot.backend", previous);
            }
            backend.stop();
        }
    }

    /**
     * Login and Home both ask get_back_config.php on worker threads; give that call up to five
     * seconds to reach the backend and its answer a moment to come back, running the main looper
     * meanwhile so the screens' UI posts are handled.
     */
    private static void waitForBackConfig(BackendStandIn backend) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (backend.callsTo("get_back_config.php") == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
