/*
 * Tests the two reading screens against book directories of generated PNG files: ReadActivity
 * shows pages in a scrolling list and ReadActivity2 shows them one at a time in a ViewPager. Each
 * test first writes files with book, then launches a screen through open, which passes the
 * directory as the FILE_PATH extra. It then drives the screen with synthetic touches from touch
 * and tap, or with button clicks. Checks cover page order, image sizing, locking on a double tap,
 * showing and hiding the navigation, and the kept position after reopening.
 */
package comic.by.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

// Reading a book by scroll (ReadActivity) and by slide (ReadActivity2)
public class ReadTest extends AppTestBase {

    /**
     * The expected reading order: by page number, then by panel number. Page 10 sorts after page
     * 2, so the comparison is numeric, not by text.
     */
    static final List<String> ORDER = Arrays.asList("croppedimage_0.png", "croppedimage_1_1_.png", "croppedimage_1_2_.png", "croppedimage_2_.png", "croppedimage_10_1_.png");

    // a book holding the given croppedimage files, each an image of width x height
    static File book(int width, int height, List<String> names) throws Exception {
        // Tests that call this more than once rely on every call returning the same directory, so
        // files from earlier calls stay alongside the new ones.
        File dir = book("book");
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir;
    }

    /**
     * setup() runs the activity through its creation steps to the resumed state; idle() then lets
     * queued main-thread work finish before the caller inspects views.
     */
    static <T extends Activity> T open(Class<T> activity, File book) {
        Intent intent = new Intent(app(), activity).putExtra("FILE_PATH", book.getPath());
        T read = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return read;
    }

    /**
     * Gets the display order from the list adapter's Image items, reduced to bare file names so
     * they can be compared with ORDER.
     */
    static List<String> scrollOrder(ReadActivity read) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < read.scrollViewImages.getAdapter().getCount(); i++) {
            names.add(new File(((Image) read.scrollViewImages.getAdapter().getItem(i)).getPath()).getName());
        }
        return names;
    }

    /**
     * Down time and event time are both set to time, with no meta keys held.
     */
    static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * A press and release 50 ms apart at the same point, so the screen sees a tap and not a move.
     */
    static void tap(View view, long time, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, time, x, y);
        touch(view, MotionEvent.ACTION_UP, time + 50, x, y);
    }

    @Test
    public void bothModesShowTheFilesInPageThenPanelOrder() throws Exception {
        File dir = null;
        // Writes the files in reverse, so the last name is created first; file i is 100 + i pixels
        // wide. Reading each page's bitmap width then shows which file it came from. For example,
        // croppedimage_0.png is 100 wide and croppedimage_10_1_.png is 104 wide.
        for (int i = ORDER.size() - 1; i >= 0; i--) {
            dir = book(100 + i, 140, ORDER.subList(i, i + 1));
        }

        assertEquals(ORDER, scrollOrder(open(ReadActivity.class, dir)));
        ViewPager pager = open(ReadActivity2.class, dir).findViewById(R.id.viewPager);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
            widths.add(((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(Arrays.asList(100, 101, 102, 103, 104), widths);
    }

    @Test
    public void scrollModeSizesEachImageToTheScreenAndLocksOnADoubleTap() throws Exception {
        File dir = book(600, 840, Arrays.asList("croppedimage_0.png", "croppedimage_1_.png", "croppedimage_2_.png", "croppedimage_3_.png", "croppedimage_4_.png", "croppedimage_5_.png"));
        // Adds a seventh, wide page at position 6 (1800 x 300) to the same directory. It must be
        // wider than the screen once it is scaled.
        book(1800, 300, Arrays.asList("croppedimage_6_.png"));
        ReadActivity read = open(ReadActivity.class, dir);
        LockableListView list = (LockableListView) read.scrollViewImages;
        int screenWidth = read.size.x;

        View row = list.getChildAt(0);
        View page = row.findViewById(R.id.path);
        assertEquals(screenWidth, page.getLayoutParams().width);
        // The row is scaled to the screen width but keeps the 600:840 aspect ratio.
        assertEquals(600.0 / 840, page.getLayoutParams().width / (double) page.getLayoutParams().height, 0.01);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.scrollArrow).getVisibility());
        View wide = list.getAdapter().getView(6, null, list);
        assertTrue(wide.findViewById(R.id.path).getLayoutParams().width > screenWidth);
        assertEquals(View.VISIBLE, wide.findViewById(R.id.scrollArrow).getVisibility());
        // Counts the scroll listeners on the wide row's horizontal scroller. Binding the same view
        // to row 0 and then back to row 6 must leave the count unchanged, so a recycled row never
        // piles up listeners.
        Object listeners = ReflectionHelpers.getField(wide.findViewById(R.id.hScrollView).getViewTreeObserver(), "mOnScrollChangedListeners");
        int count = ReflectionHelpers.callInstanceMethod(listeners, "size");
        list.getAdapter().getView(0, wide, list);
        list.getAdapter().getView(6, wide, list);
        assertEquals(count, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));

        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart form a double tap, which locks both vertical and horizontal
        // scrolling. A second double tap 900 ms later unlocks them.
        tap(page, now, 10, 10);
        tap(page, now + 100, 10, 10);
        assertFalse(list.isScrollable());
        assertFalse(row.findViewById(R.id.hScrollView).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        tap(page, now + 1000, 10, 10);
        tap(page, now + 1100, 10, 10);
        assertTrue(list.isScrollable());

        list.setSelection(4);
        idle();
        // The position is read from the "book" preferences and must be restored as the first
        // visible row when the screen is reopened.
        int kept = app().getSharedPreferences("book", 0).getInt("position", 0);
        assertTrue(kept >= 4);
        assertEquals(kept, open(ReadActivity.class, dir).scrollViewImages.getFirstVisiblePosition());
    }

    @Test
    public void slideModeTogglesItsNavigationOnATapAndKeepsThePage() throws Exception {
        File dir = book(600, 840, ORDER);
        ReadActivity2 read = open(ReadActivity2.class, dir);
        View nav = read.findViewById(R.id.navLayout);
        View screen = read.getWindow().getDecorView();

        // The 200 ms idle lets delayed tap handling run before the navigation is checked.
        tap(screen, SystemClock.uptimeMillis(), 100, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, nav.getVisibility());
        tap(screen, SystemClock.uptimeMillis(), 100, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, nav.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A press and release 10 pixels apart must not toggle the navigation, so the tap that
        // follows still hides it.
        touch(screen, MotionEvent.ACTION_DOWN, now, 100, 50);
        touch(screen, MotionEvent.ACTION_UP, now + 50, 100, 60);
        tap(screen, now + 500, 100, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("a single tap after a swipe", View.INVISIBLE, nav.getVisibility());

        read.findViewById(R.id.next1).performClick();
        read.findViewById(R.id.next1).performClick();
        assertEquals(2, read.viewPager.getCurrentItem());
        assertEquals(2, open(ReadActivity2.class, dir).viewPager.getCurrentItem());
    }

    @Test
    public void slideButtonsMoveAndStopAtBothEnds() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            names.add("croppedimage_" + i + "_.png");
        }
        ReadActivity2 read = open(ReadActivity2.class, book(60, 84, names));
        int[] buttons = {R.id.previous1, R.id.previous10, R.id.next10, R.id.next10, R.id.next1, R.id.previous10, R.id.previous1, R.id.next1, R.id.replay};
        // With 12 pages (0 to 11), the buttons stop at both ends. next10 from 10 stops at 11
        // instead of 20, and previous10 from 11 lands on 1.
        int[] expected = {0, 0, 10, 11, 11, 1, 0, 1, 0};
        for (int i = 0; i < buttons.length; i++) {
            read.findViewById(buttons[i]).performClick();
            assertEquals("after click " + i, expected[i], read.viewPager.getCurrentItem());
        }
    }
}
