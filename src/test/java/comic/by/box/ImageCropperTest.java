/*
 * Tests the panel cutter's static colour check and page check, then cuts two drawn pages into
 * files; the page drawn by page() has five panels in three rows, separated by white gutters.
 */
package comic.by.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;

// The rules that cut a page into its panels
public class ImageCropperTest extends AppTestBase {

    static final int WHITE = Color.rgb(255, 255, 255);
    /**
     * Each entry is left, top, right, bottom at scale 1; the rows span y 30 to 270, 300 to 540 and
     * 570 to 810, with 30 pixel white gaps between panels.
     */
    static final int[][] PANELS = {{30, 30, 200, 270}, {230, 30, 570, 270}, {30, 300, 570, 540}, {30, 570, 370, 810}, {400, 570, 570, 810}};

    // a 600x840 page (times scale) of framed, colored panels on white
    static Bitmap page(int scale) {
        Bitmap page = Bitmap.createBitmap(600 * scale, 840 * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(WHITE);
        Paint paint = new Paint();
        for (int[] p : PANELS) {
            paint.setColor(Color.BLACK);
            canvas.drawRect(p[0] * scale, p[1] * scale, p[2] * scale, p[3] * scale, paint);
            paint.setColor(Color.rgb(130, 170, 220));
            // The inner rectangle is inset by 4 (times scale), which leaves a 4 pixel black frame
            // around each blue panel.
            canvas.drawRect((p[0] + 4) * scale, (p[1] + 4) * scale, (p[2] - 4) * scale, (p[3] - 4) * scale, paint);
        }
        return page;
    }

    static Bitmap plain(int color) {
        Bitmap page = Bitmap.createBitmap(600, 840, Bitmap.Config.ARGB_8888);
        page.eraseColor(color);
        return page;
    }

    @Test
    public void similarColorsAreNearShadesOfTheSameGrey() {
        assertTrue(ImageCropper.similarTo(WHITE, Color.rgb(240, 245, 250)));
        assertFalse(ImageCropper.similarTo(WHITE, Color.rgb(128, 128, 128)));
        assertFalse(ImageCropper.similarTo(WHITE, Color.rgb(255, 200, 150)));
        assertFalse(ImageCropper.similarTo(WHITE, Color.BLACK));
    }

    @Test
    public void onlyAPageOfSeparatedPanelsIsCutable() {
        assertTrue(ImageCropper.isCutablePage(page(1), WHITE));
        // Neither a blank page nor one filled with the panel colour has separated panels.
        assertFalse(ImageCropper.isCutablePage(plain(WHITE), WHITE));
        assertFalse(ImageCropper.isCutablePage(plain(Color.rgb(130, 170, 220)), WHITE));
    }

    @Test
    public void theFirstPageIsKeptWholeAndALaterOneIsCutIntoItsPanels() {
        File out = new File(app().getCacheDir(), "book");
        out.mkdirs();
        // These are static fields shared by every cropper, so they are set before the cropper is
        // built.
        ImageCropper.pageWidth = 600;
        ImageCropper.pageHeight = 840;
        ImageCropper cropper = new ImageCropper(null, app(), true);

        // For index 0 the same input gives false and one whole file, croppedimage_0.png.
        assertFalse(cropper.generateImage(page(1), page(3), false, out.getPath(), 0));
        assertArrayEquals(new String[] {"croppedimage_0.png"}, out.list());

        assertTrue(cropper.generateImage(page(1), page(3), false, out.getPath(), 1));
        String[] files = out.list();
        Arrays.sort(files);
        // Index 1 is cut by rows: rows 1 and 3 hold two panels each, named _1_1_1_/_1_1_2_ and
        // _1_3_1_/_1_3_2_, while the single panel of row 2 is _1_2_.
        assertEquals(Arrays.asList("croppedimage_0.png", "croppedimage_1_1_1_.png", "croppedimage_1_1_2_.png", "croppedimage_1_2_.png",
                "croppedimage_1_3_1_.png", "croppedimage_1_3_2_.png"), Arrays.asList(files));
    }
}
