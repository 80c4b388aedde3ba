/*
 * Drives the file browser and the import from start to end: files are placed on simulated external
 * storage, the browser is opened from the main screen, rows are tapped down to a file and a mode
 * is chosen in the dialog. The tests then wait on the cropper manager that SearchFileActivity
 * holds statically before they check the book folder written under the library.
 */
package comic.by.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// Browsing files and importing a comic from SearchFileActivity
public class ImportTest extends AppTestBase {

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    static File copy(String resource, File to) throws Exception {
        // Files.copy neither creates the parent folder nor overwrites an existing target, so the
        // parent is made first.
        to.getParentFile().mkdirs();
        try (InputStream in = ImportTest.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, to.toPath());
        }
        return to;
    }

    static SearchFileActivity openDir(MainActivity main) {
        main.findViewById(R.id.openDir).performClick();
        // Robolectric only records the intent the click sends, so the browser activity is built
        // from that intent by hand.
        return (SearchFileActivity) Robolectric.buildActivity(SearchFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static List<String> rows(SearchFileActivity activity) {
        LinearLayout list = activity.findViewById(R.id.listFilesLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a LinearLayout whose child at index 1 holds the displayed name; the list
            // keeps the on-screen order.
            rows.add(((TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return rows;
    }

    static void tap(SearchFileActivity activity, String row) {
        LinearLayout list = activity.findViewById(R.id.listFilesLayout);
        // The row is found by its text; a name that is not listed gives index -1, getChildAt
        // returns null and the click throws, which fails the test.
        list.getChildAt(rows(activity).indexOf(row)).performClick();
    }

    // opens the phone's storage, taps the rows down to a file and chooses how to import it
    static SearchFileActivity startImport(MainActivity main, int choice, String... rows) {
        SearchFileActivity activity = openDir(main);
        // The phone storage root is tapped first, so the row names given are relative to external
        // storage.
        tap(activity, activity.getString(R.string.phone_dir));
        for (String row : rows) {
            tap(activity, row);
        }
        // Tapping the last row is expected to have opened the mode dialog; choice is the id of the
        // button clicked in it.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        idle();
        return activity;
    }

    static SearchFileActivity importFile(MainActivity main, String file, int choice) throws Exception {
        SearchFileActivity activity = startImport(main, choice, file);
        // Only importFile waits; startImport returns while the cropper may still run, which the
        // cancel and reopen tests depend on.
        waitForTheTasks();
        return activity;
    }

    // an archive of the test pages, named as given
    static File zip(File to, String... names) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(to))) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                // Entry i gets the bytes of page_(i+1).png whatever its name, so
                // "nested/page_2.png" holds the second test page.
                zip.write(Files.readAllBytes(new File(ImportTest.class.getResource("/pages/page_" + (i + 1) + ".png").toURI()).toPath()));
            }
        }
        return to;
    }

    static void waitForTheTasks() throws InterruptedException {
        // Polls for at most 120 seconds and idles the main looper every 20 ms so work posted to
        // the main thread runs; on timeout it just returns, and the test's own assertions fail.
        long end = System.currentTimeMillis() + 120_000;
        while (SearchFileActivity.imageCropperManager.isImageCropperRunning() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted just as the manager stopped.
        idle();
    }

    static List<String> pages(String book) {
        List<String> pages = new ArrayList<>(Arrays.asList(new File(library(), book).list()));
        // sort(null) uses natural String order, so pages numbered above 9 would not come out in
        // number order; these tests stay under ten.
        pages.sort(null);
        return pages;
    }

    @Test
    public void importsACbzCuttingItsPagesIntoPanels() throws Exception {
        copy("comic.cbz", new File(storage(), "comic.cbz"));
        MainActivity main = startMain();

        SearchFileActivity activity = importFile(main, "comic.cbz", R.id.generateCropImage);

        // The page counter reads 3 of 3 once every page has been handled.
        assertEquals(": 3/3", ((TextView) activity.findViewById(R.id.nbPages)).getText().toString());
        assertTrue(activity.isFinishing());
        List<String> pages = pages("comic");
        // More than four entries means at least one page gave several panel files: three uncut
        // pages plus the icon would make exactly four.
        assertTrue(pages.toString(), pages.contains("croppedimage_0.png") && pages.contains("icon.png") && pages.size() > 4);
        // No temp folder may be left on storage after the import.
        assertFalse(new File(storage(), "temp").exists());
        main.onResume();
        // onResume reloads the grid, and the folder name comic shows capitalised.
        assertEquals(Arrays.asList("Comic"), LibraryTest.titles(main));
    }

    @Test
    public void importsArchivesOfOnePageOrOfAFolderWithoutItsEntryAndEndsOneOfNoPage() throws Exception {
        zip(new File(storage(), "nested.cbz"), "nested/page_1.png", "nested/page_2.png");
        zip(new File(storage(), "single.cbz"), "page_1.png");
        byte[] rar = Files.readAllBytes(copy("comic.cbr", new File(storage(), "comic.cbr")).toPath());
        // the archive's marker and header, its first page, then its end block
        byte[] single = Arrays.copyOf(rar, 16386 + 7);
        // The result is 16393 bytes: the first 16386 bytes of comic.cbr, with its last 7 bytes
        // written over the tail.
        System.arraycopy(rar, rar.length - 7, single, 16386, 7);
        Files.write(new File(storage(), "one.cbr").toPath(), single);
        // A zero-byte archive, which must still let the import finish.
        new File(storage(), "empty.cbz").createNewFile();
        MainActivity main = startMain();

        for (String archive : new String[] {"nested.cbz", "single.cbz", "one.cbr", "empty.cbz"}) {
            // readModeNormal keeps pages whole; each import must end with the browser finishing.
            assertTrue(archive, importFile(main, archive, R.id.readModeNormal).isFinishing());
        }

        // Entries under the nested/ prefix with no folder entry of their own still become pages 0
        // and 1; whole archive pages carry a trailing underscore.
        assertEquals(Arrays.asList("croppedimage_0_.png", "croppedimage_1_.png", "icon.png"), pages("nested"));
        assertEquals(Arrays.asList("croppedimage_0_.png", "icon.png"), pages("single"));
        assertEquals(Arrays.asList("croppedimage_0_.png", "icon.png"), pages("one"));
        main.onResume();
        // Three titles for four archives: the empty one leaves no listed book.
        assertEquals(3, LibraryTest.titles(main).size());
    }

    @Test
    public void aPdfPageThatFailsToOpenIsOpenedAgain() throws Exception {
        File pdf = copy("comic.pdf", new File(storage(), "comic.pdf"));
        File out = new File(library(), "comic");
        out.mkdirs();
        // Static state shared by croppers: no page is marked open, and the document is set
        // directly instead of through an import.
        ImageCropper.pageOpen = false;
        ImageCropper.document = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        // another cropper's page, still open when this one tries its own
        PdfRenderer.Page held = ImageCropper.document.openPage(1);
        ImageCropper cropper = new ImageCropper(null, app(), false);
        // A PdfRenderer allows one open page at a time, so pdfProcess cannot open page 0 while
        // held stays open.
        Thread thread = new Thread(() -> cropper.pdfProcess(pdf.getPath(), out.getPath(), 0, 0));
        // A daemon thread cannot keep the test JVM alive if the cropper never succeeds.
        thread.setDaemon(true);
        thread.start();
        // The cropper's first tries happen while page 1 is held; closing it after 500 ms lets a
        // later try succeed.
        Thread.sleep(500);
        held.close();
        // Waits at most 10 seconds; the assertion then shows whether page 0 was written.
        thread.join(10_000);

        // Only the first page is written, and unlike archive pages its name has no trailing
        // underscore.
        assertEquals(Arrays.asList("croppedimage_0.png"), Arrays.asList(out.list()));
    }

    @Test
    public void importsACbrKeepingItsPagesWhole() throws Exception {
        copy("comic.cbr", new File(storage(), "comic.cbr"));

        importFile(startMain(), "comic.cbr", R.id.readModeNormal);

        // RAR pages kept whole use the same underscore naming as zip pages.
        assertEquals(Arrays.asList("croppedimage_0_.png", "croppedimage_1_.png", "croppedimage_2_.png", "icon.png"), pages("comic"));
    }

    @Test
    public void importsTheFolderOfATappedPage() throws Exception {
        for (String page : new String[] {"page_1.png", "page_2.png", "page_3.png"}) {
            copy("pages/" + page, new File(storage(), "pages/" + page));
        }
        // Tapping one image selects the folder that holds it, not only that image.
        SearchFileActivity activity = startImport(startMain(), R.id.readModeNormal, "pages", "page_2.png");

        // The title already shows the folder name before the tasks finish.
        assertEquals("pages", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        waitForTheTasks();

        // All three images in the folder become pages, in name order.
        assertEquals(Arrays.asList("croppedimage_0_.png", "croppedimage_1_.png", "croppedimage_2_.png", "icon.png"), pages("pages"));
    }

    @Test
    public void cancelStopsTheImportAndDeletesTheBook() throws Exception {
        copy("comic.cbz", new File(storage(), "comic.cbz"));
        MainActivity main = startMain();
        // There is no wait here, so the checks below see the import while it still runs.
        SearchFileActivity activity = startImport(main, R.id.generateCropImage, "comic.cbz");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dirLayout).getVisibility());
        assertEquals("comic", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        main.onResume();
        // While an import runs, the main screen shows the loading entry in place of the open
        // button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dirLoaded).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.openDir).getVisibility());

        // The manager is static on SearchFileActivity, so cancelling here stops it for every
        // screen.
        activity.findViewById(R.id.cancelProcess).performClick();

        assertFalse(SearchFileActivity.imageCropperManager.isImageCropperRunning());
        assertTrue(activity.isFinishing());
        // The half-built book folder is deleted by the cancel.
        assertFalse(new File(library(), "comic").exists());
        main.onResume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.openDir).getVisibility());
    }

    @Test
    public void theScreenReopenedFromTheLibraryFollowsTheImportToItsEnd() throws Exception {
        for (int i = 10; i < 16; i++) {
            // i % 3 + 1 cycles through the three test pages: p10 gets page_2, p11 page_3, p12
            // page_1, and so on up to p15.
            copy("pages/page_" + (i % 3 + 1) + ".png", new File(storage(), "pages/p" + i + ".png"));
        }
        MainActivity main = startMain();
        // Leaving with back does not stop the import; the static manager keeps running.
        startImport(main, R.id.generateCropImage, "pages", "p10.png").onBackPressed();
        main.onResume();

        main.findViewById(R.id.dirLoaded).performClick();
        // The reopened screen finds the running import and shows its progress at once.
        SearchFileActivity reopened = Robolectric.buildActivity(SearchFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.progressLayout).getVisibility());
        waitForTheTasks();

        // It closes itself when an import it did not start comes to an end.
        assertTrue(reopened.isFinishing());
        // The book's icon exists once the tasks end.
        assertTrue(new File(library(), "pages/icon.png").exists());
    }

    @Test
    public void browsesFoldersFirstThenComicsAndImagesAndGoesBackUp() throws Exception {
        new File(storage(), "zdir").mkdirs();
        for (String file : new String[] {"b.cbz", "a.pdf", "notes.txt", "c.jpg", "zdir/inner.cbr"}) {
            new File(storage(), file).createNewFile();
        }
        SearchFileActivity activity = openDir(startMain());
        String phone = activity.getString(R.string.phone_dir);
        String other = activity.getString(R.string.other_dir);
        List<String> roots = rows(activity);
        // Two root rows, the phone and the other storage, in any order.
        assertTrue(roots.size() == 2 && roots.containsAll(Arrays.asList(phone, other)));

        tap(activity, phone);
        List<String> rows = rows(activity);
        // The last three rows are the comic and image files, in name order.
        assertEquals(Arrays.asList("a.pdf", "b.cbz", "c.jpg"), rows.subList(rows.size() - 3, rows.size()));
        // The library folder made by startMain is listed like any other folder.
        assertTrue(rows.indexOf("zdir") >= 0 && rows.indexOf("ComicByBox") >= 0);
        tap(activity, "zdir");
        assertEquals(Arrays.asList("inner.cbr"), rows(activity));

        // Back goes up one level at a time and restores the exact earlier listings.
        activity.onBackPressed();
        assertEquals(rows, rows(activity));
        activity.onBackPressed();
        assertEquals(roots, rows(activity));
        tap(activity, other);
        // The text of the other root's row is used as its path.
        assertEquals(other, activity.currentDir.getPath());
        activity.onBackPressed();
        assertEquals(roots, rows(activity));
        activity.onBackPressed();
        // Back from the root list closes the browser.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importsAPdfCuttingItsPagesIntoPanels() throws Exception {
        copy("comic.pdf", new File(storage(), "comic.pdf"));

        SearchFileActivity activity = importFile(startMain(), "comic.pdf", R.id.generateCropImage);

        assertEquals(": 3/3", ((TextView) activity.findViewById(R.id.nbPages)).getText().toString());
        List<String> pages = pages("comic");
        assertTrue(pages.toString(), pages.contains("croppedimage_0.png") && pages.contains("icon.png") && pages.size() > 4);
    }

    @Test
    public void importsAPdfKeepingItsPagesWhole() throws Exception {
        copy("comic.pdf", new File(storage(), "comic.pdf"));

        importFile(startMain(), "comic.pdf", R.id.readModeNormal);

        // PDF pages kept whole are named without the trailing underscore that archive and folder
        // imports use.
        assertEquals(Arrays.asList("croppedimage_0.png", "croppedimage_1.png", "croppedimage_2.png", "icon.png"), pages("comic"));
    }
}
