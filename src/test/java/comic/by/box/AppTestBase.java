/*
 * Shared helpers for the Robolectric tests: they reach the app and its library folder on simulated
 * external storage, run queued main-thread work, start the main screen and create stub books.
 */
package comic.by.box;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as a user does, with the storage permission allowed
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File library() {
        return new File(Environment.getExternalStorageDirectory(), "ComicByBox");
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks and posted updates take effect
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        // Permissions are granted before the activity is built, so its setup runs as if the user
        // had already allowed storage.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static File book(String name) throws IOException {
        File dir = new File(library(), name);
        dir.mkdirs();
        // An empty icon.png is enough to make the folder count as a book; LibraryTest shows that a
        // folder without one is not listed.
        new FileOutputStream(new File(dir, "icon.png")).close();
        return dir;
    }
}
