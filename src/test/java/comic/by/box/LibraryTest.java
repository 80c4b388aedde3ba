/*
 * Tests the library screen through its grid: each test creates stub book folders, starts the main
 * screen, taps a grid item to open the book's action dialog and presses a button. It then checks
 * the dialogs, the started activities, the saved preferences and the folders on storage.
 */
package comic.by.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// The library grid, search, read, rename, delete and continue reading
public class LibraryTest extends AppTestBase {

    static List<String> titles(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.gridLibrary);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each item is built through the adapter with no recycled view, so titles are read
            // even for items the grid has not laid out.
            View item = grid.getAdapter().getView(i, null, grid);
            titles.add(((TextView) item.findViewById(R.id.bookTitle)).getText().toString());
        }
        return titles;
    }

    static Dialog tapBook(MainActivity activity, int position, int button) {
        GridView grid = activity.findViewById(R.id.gridLibrary);
        // Clicks by position with no view, which opens the book's action dialog.
        grid.performItemClick(null, position, 0);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(button).performClick();
        idle();
        // Returns the newest dialog after the button: a new one if the button opened it, otherwise
        // the action dialog itself.
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void showsTheBooksSortedCapitalisedAndShortened() throws Exception {
        book("zorro");
        book("ALPHA");
        book("a very long name for a comic book");
        // A folder without icon.png is not a book and must not appear.
        new File(library(), "no icon").mkdirs();

        MainActivity activity = startMain();

        // Names are capitalised with the rest in lower case, so ALPHA becomes Alpha; a long name
        // keeps its first and last 8 characters around "...", so "a very long name for a comic
        // book" gives "A very l" + "..." + "mic book". Raw case-sensitive order would put ALPHA
        // first.
        assertEquals(Arrays.asList("A very l...mic book", "Alpha", "Zorro"), titles(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.libScrollViewLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyLibLayout).getVisibility());
    }

    @Test
    public void searchFiltersTheGridUntilItIsPressedAgain() throws Exception {
        book("alpha");
        book("beta");
        MainActivity activity = startMain();
        // Lets queued setup work run before the search bar is used.
        idle();

        activity.findViewById(R.id.search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchBarLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actionButtonLayout).getVisibility());
        EditText searchBar = activity.findViewById(R.id.searchBar);
        // Search ignores case: "ALP" keeps only alpha.
        searchBar.setText("ALP");
        assertEquals(Arrays.asList("Alpha"), titles(activity));

        activity.findViewById(R.id.search).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.searchBarLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionButtonLayout).getVisibility());
        // Pressing search again clears the text and shows every book.
        assertEquals("", searchBar.getText().toString());
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(activity));
    }

    @Test
    public void readAsksTheModeOnceOrAlwaysThenFollowsTheSavedMode() throws Exception {
        String dir = book("alpha").getAbsolutePath();
        MainActivity activity = startMain();

        Dialog mode = tapBook(activity, 0, R.id.readButton);
        // The book's absolute path is saved as the current file as soon as read is pressed, before
        // a mode is chosen.
        assertEquals(dir, app().getSharedPreferences("CURRENT_FILE", Context.MODE_PRIVATE).getString("CURRENT_FILE", null));
        // oneTime opens the reader with the dialog's default mode and saves no mode.
        click(mode, R.id.oneTime);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the book folder through the FILE_PATH extra.
        assertEquals(dir, read.getStringExtra("FILE_PATH"));
        assertFalse(app().getSharedPreferences("MODE_READ", Context.MODE_PRIVATE).contains("MODE_READ"));

        mode = tapBook(activity, 0, R.id.readButton);
        // Choosing slide with always saves "slide" and opens ReadActivity2.
        mode.findViewById(R.id.slideRadioButton).performClick();
        click(mode, R.id.always);
        assertEquals(ReadActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("slide", app().getSharedPreferences("MODE_READ", Context.MODE_PRIVATE).getString("MODE_READ", null));

        Dialog choice = tapBook(activity, 0, R.id.readButton);
        // With a saved mode no mode dialog opens, so the newest dialog is the action dialog, which
        // is already closed.
        assertFalse(choice.isShowing());
        Intent slide = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity2.class.getName(), slide.getComponent().getClassName());
        assertEquals(dir, slide.getStringExtra("FILE_PATH"));
    }

    @Test
    public void renameChangesTheLastPathPartUnlessTheNameIsTakenOrEmpty() throws Exception {
        book("alpha");
        book("beta");
        MainActivity activity = startMain();

        // Position 0 is alpha, since the titles are sorted.
        Dialog rename = tapBook(activity, 0, R.id.renameButton);
        ((EditText) rename.findViewById(R.id.renameEditText)).setText("beta");
        // beta already exists, so the rename is refused with a dialog that its ok button closes.
        click(rename, R.id.okButton);
        Dialog impossible = ShadowDialog.getLatestDialog();
        assertTrue(impossible.isShowing());
        click(impossible, R.id.okImpossibleOp);
        assertFalse(impossible.isShowing());

        // Confirming with the field untouched must not move alpha: position 0 is still alpha at
        // the next rename.
        click(tapBook(activity, 0, R.id.renameButton), R.id.okButton);

        rename = tapBook(activity, 0, R.id.renameButton);
        ((EditText) rename.findViewById(R.id.renameEditText)).setText("gamma");
        // Only the last path part changes, and the folder's contents move with it.
        click(rename, R.id.okButton);

        assertFalse(new File(library(), "alpha").exists());
        assertTrue(new File(library(), "gamma/icon.png").exists());
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(activity));
    }

    @Test
    public void deleteRemovesTheFolderAndItsFiles() throws Exception {
        book("alpha");
        MainActivity activity = startMain();

        // Delete acts on its own button, with no confirm dialog.
        tapBook(activity, 0, R.id.deleteButton);

        assertFalse(new File(library(), "alpha").exists());
        // With no book left, the empty-library layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLibLayout).getVisibility());
    }

    @Test
    public void lastReadOpensTheCurrentFileOnlyWhileItExists() throws Exception {
        File dir = book("alpha");
        // Prefs are written before the activity starts, as if saved by an earlier run.
        app().getSharedPreferences("MODE_READ", Context.MODE_PRIVATE).edit().putString("MODE_READ", "scroll").commit();
        app().getSharedPreferences("CURRENT_FILE", Context.MODE_PRIVATE).edit().putString("CURRENT_FILE", dir.getPath()).commit();
        MainActivity activity = startMain();

        activity.findViewById(R.id.lastRead).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        // The saved mode scroll opens ReadActivity with the saved path.
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(dir.getPath(), read.getStringExtra("FILE_PATH"));

        activity.deleteFolder(dir.getPath());
        activity.findViewById(R.id.lastRead).performClick();
        // getNextStartedActivity consumes each intent it returns, so null here means the click
        // started nothing once the folder was gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusingStorageClosesTheApp() {
        // Built without granting storage, unlike startMain.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A denial of storage for request code 1 must close the app.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
    }
}
