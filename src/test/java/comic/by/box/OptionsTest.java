/*
 * Tests the two spinners on the options screen: choosing a language saves it and restarts the
 * options, file browser and main screens in that language, and choosing a reading mode saves it
 * for later screens. Started activities are rebuilt by hand from the intents Robolectric records.
 */
package comic.by.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The options' language and reading mode
public class OptionsTest extends AppTestBase {

    static OptionActivity options(MainActivity main) {
        main.findViewById(R.id.options).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class, intent).setup().get();
        // Lets the spinners' selection callbacks from setup run before the test reads them.
        idle();
        return options;
    }

    static String selected(Spinner spinner) {
        // The selected view of these spinners is a TextView holding the shown label.
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    @Test
    public void choosingFrenchRestartsTheScreensInFrench() {
        // Built without startMain, so storage permission is not granted here.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("Library", main.get().getTitle().toString());
        main.get().findViewById(R.id.openDir).performClick();
        // The file browser is kept running, so the test can later see the language change restart
        // it.
        ActivityController<SearchFileActivity> files = Robolectric.buildActivity(SearchFileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        OptionActivity options = options(main.get());
        Spinner lang = options.findViewById(R.id.langSpinner);
        assertEquals("English", selected(lang));

        // Item 0 of the language list is French, stored as "fr".
        lang.setSelection(0);
        idle();

        SharedPreferences prefs = app().getSharedPreferences("LANGUE", Context.MODE_PRIVATE);
        assertEquals("fr", prefs.getString("LANGUE", null));
        // A flag tells the browser to restart when it next resumes.
        assertTrue(prefs.getBoolean("SearchFileActivityNeedRestart", false));
        assertTrue(options.isFinishing());
        // The options screen finishes and starts itself again, now with French labels.
        OptionActivity restarted = Robolectric.buildActivity(OptionActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Français", selected((Spinner) restarted.findViewById(R.id.langSpinner)));
        // The default reading mode label is shown in French too.
        assertEquals("Demander à chaque fois", selected((Spinner) restarted.findViewById(R.id.readModeSpinner)));

        files.pause().resume();
        // Resuming makes the browser act on the flag: it finishes and starts a new copy of itself.
        assertTrue(files.get().isFinishing());
        SearchFileActivity frenchFiles = Robolectric.buildActivity(SearchFileActivity.class, shadowOf(files.get()).getNextStartedActivity()).setup().get();
        assertEquals("Ouvrir un fichier", frenchFiles.getTitle().toString());
        assertTrue(ImportTest.rows(frenchFiles).contains("Téléphone"));

        main.pause().resume();
        // The main screen also restarts on resume after the change.
        assertTrue(main.get().isFinishing());
        MainActivity french = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Bibliothèque", french.getTitle().toString());
        // The open button's first child holds its label.
        assertEquals("Ouvrir un fichier", ((TextView) ((ViewGroup) french.findViewById(R.id.openDir)).getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aFrenchDeviceStartsInFrenchAndOthersInEnglish() {
        // A French device gets French with no saved choice.
        assertEquals("Bibliothèque", startMain().getTitle().toString());
        Locale.setDefault(Locale.GERMAN);
        // Under a German default locale the app shows English.
        assertEquals("Library", startMain().getTitle().toString());
    }

    @Test
    public void theReadingModeSpinnerShowsAndSavesTheMode() {
        OptionActivity options = options(startMain());
        Spinner mode = options.findViewById(R.id.readModeSpinner);
        // With no saved mode, the spinner shows Ask each time.
        assertEquals("Ask each time", selected(mode));

        // Item 2 is the slide mode, saved as "slide".
        mode.setSelection(2);
        idle();

        assertEquals("slide", app().getSharedPreferences("MODE_READ", Context.MODE_PRIVATE).getString("MODE_READ", null));
        // A fresh options screen, built with no intent, reads the saved mode back.
        OptionActivity again = Robolectric.buildActivity(OptionActivity.class).setup().get();
        idle();
        assertEquals("Slide", selected((Spinner) again.findViewById(R.id.readModeSpinner)));
    }
}
