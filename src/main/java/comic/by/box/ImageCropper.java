/*
 * Runs as an Android AsyncTask that turns a range of comic pages, either image files from a folder
 * or pages of a shared PdfRenderer, into PNG files in an output folder, optionally cut into
 * panels. doInBackground picks pngJpgProcess or pdfProcess from its first argument. When cutting
 * is on, each page becomes a 600-pixel-wide scan copy and a copy three times larger, and
 * generateImage either saves the large copy whole or hands both to cutImage. cutImage alternates
 * horizontal and vertical passes recursively, finds bands of content by comparing pixels with
 * similarTo, and crops the large copy at the matching coordinates times three. Static fields are
 * shared by every task: the PDF page lock, the page counter, the cancel flag and the scan-scale
 * page size.
 */
package comic.by.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class ImageCropper extends AsyncTask<String, Integer, Void> {

    public Context context;

    /**
     * Shared by every task: set true just before a task opens a PDF page and false once that page
     * is closed or fails to open; latence keeps sleeping while it is true. Being a boxed Boolean,
     * it must hold a value before pdfProcess reads it.
     */
    public static Boolean pageOpen;
    /**
     * One renderer shared by all tasks; PdfRenderer allows a single open page at a time, which is
     * why access goes through pageOpen. It must already be open before pdfProcess runs.
     */
    public static PdfRenderer document;
    /**
     * The page currently open on document, static so that it is shared along with document.
     */
    public static PdfRenderer.Page currentPagePdf;
    public static ParcelFileDescriptor pdf;
    /**
     * True from construction until onPostExecute runs.
     */
    public Boolean processStatus;
    /**
     * Count of pages handled by all tasks together, published as progress after each page; every
     * constructor resets it to zero.
     */
    static public Integer nbPagesProcessed;
    /**
     * When true, pages go through generateImage and may be cut into panels; when false, they are
     * copied or rendered whole.
     */
    public Boolean cutable;
    public ImageCropperManager imageCropperManager;
    /**
     * Cancel request shared by all tasks, polled in both page loops and at each row or column of
     * cutImage; every constructor clears it.
     */
    static public Boolean isCancel;

    /**
     * Size of the current page at scan scale, 600 pixels wide. cutImage and isIsolatedPoint take
     * minimum panel and speck sizes from these, so they must be set for the page before
     * generateImage runs, and they keep the page size even while cutImage works on a sub-region.
     */
    public static Integer pageWidth;
    public static Integer pageHeight;
    public Integer currentPage;

    /**
     * Although written through this, nbPagesProcessed and isCancel are static, so creating a new
     * cropper zeroes the shared count and clears a pending cancel for every task.
     */
    public ImageCropper(ImageCropperManager imageCropperManager, Context context, Boolean cutable) {
        this.imageCropperManager = imageCropperManager;
        this.context = context;
        this.cutable = cutable;
        this.nbPagesProcessed = 0;
        this.processStatus = true;
        this.isCancel = false;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Called on the UI thread after doInBackground returns normally; after cancel(true) AsyncTask
     * calls onCancelled instead, so the manager's postExecute is not reached for a cancelled task.
     */
    protected void onPostExecute(Void unused) {
        this.processStatus = false;
        this.imageCropperManager.postExecute();
    }

    /**
     * Arguments are the mode name, the source folder, the output folder and the inclusive first
     * and last page index as decimal strings; an unknown mode does nothing and a non-numeric index
     * throws NumberFormatException.
     */
    protected Void doInBackground(String... strings) {
        if (strings[0].equals("pngJpgProcess")) {
            pngJpgProcess(strings[1], strings[2], Integer.parseInt(strings[3]), Integer.parseInt(strings[4]));
        }
        if (strings[0].equals("pdfProcess")) {
            pdfProcess(strings[1], strings[2], Integer.parseInt(strings[3]), Integer.parseInt(strings[4]));
        }
        return null;
    }

    /**
     * Streams src into dst in 1 KB chunks until read returns no more bytes; the try-with-resources
     * blocks close both streams even when a read or write throws, and the IOException goes to the
     * caller.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public void pngJpgProcess(String directoryPath, String outputFile, Integer start, Integer end) {
        File main = new File(directoryPath);
        File[] pngJpgFiles = main.listFiles();
        // Orders entries by the number formed from all digits in the name, so page2.png comes
        // before page10.png; a name without digits counts as 0, and digits are joined across the
        // whole name, so a1b2 sorts as 12.
        Arrays.sort(pngJpgFiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return extractInt(o1.getName()) - extractInt(o2.getName());
            }

            int extractInt(String s) {
                String num = s.replaceAll("\\D", "");
                // return 0 if no digits found
                return num.isEmpty() ? 0 : Integer.parseInt(num);
            }
        });

        //special case isSurrounded
        Boolean isSurrounded = false;

        // start and end index the sorted listing, both inclusive; an index past the end of the
        // listing throws.
        for (int i = start; i <= end; i++) {
            if (this.isCancel) {
                this.cancel(true);
                return;
            }

            String imagePath = pngJpgFiles[i].getAbsolutePath();
            // Takes the last four characters as the extension, so only names ending exactly in
            // .jpg or .png are processed; any other file is skipped but still counted as a page
            // below.
            String ext = imagePath.substring(imagePath.length() - 4);
            // A subdirectory is processed with the same start and end in place of this folder, and
            // the return abandons the remaining entries here without counting the directory as a
            // page.
            if (pngJpgFiles[i].isDirectory()) {
                pngJpgProcess(pngJpgFiles[i].getAbsolutePath(), outputFile, start, end);
                return;
            }
            if (ext.equals(".jpg") || ext.equals(".png")) {

                if (this.cutable) {
                    // Prepare bitmap
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmapOrig = BitmapFactory.decodeFile(pngJpgFiles[i].getAbsolutePath(), options);

                    // scaleRatio ties the two copies together: cutImage finds cuts on the small
                    // copy and multiplies the coordinates by 3 to crop the large one.
                    int scaleRatio = 3;

                    int width = 600;
                    // Keeps the aspect ratio at a fixed width of 600: a 1200 x 1800 image gives
                    // 600 / (1200 / 1800) = 900, so the scan copy is 600 x 900 and the large copy
                    // 1800 x 2700.
                    int height = (int) Math.floor(width / ((double) bitmapOrig.getWidth() / (double) bitmapOrig.getHeight()));

                    Bitmap resizedBitmapCut = Bitmap.createScaledBitmap(bitmapOrig, width, height, true);
                    pageWidth = resizedBitmapCut.getWidth();
                    pageHeight = resizedBitmapCut.getHeight();

                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrig, width * scaleRatio, height * scaleRatio, true);

                    // isSurrounded is carried from page to page, so once a page is judged cutable
                    // every later page in this range is cut as well.
                    isSurrounded = generateImage(resizedBitmapCut, resizedBitmap, isSurrounded, outputFile, i);

                } else {
                    try {
                        // Uncut images are copied unchanged; the extension keeps its dot, giving
                        // names such as croppedimage_3_.png.
                        copy(pngJpgFiles[i], new File(outputFile + "/croppedimage_" + i + "_" + ext));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs for every entry that is not a directory, images or not, and publishProgress
            // hands the running total to onProgressUpdate on the UI thread.
            nbPagesProcessed++;
            publishProgress(nbPagesProcessed);
        }
    }

    /**
     * Sleeps a random 0 to indexForThread x 10 milliseconds, then repeats while pageOpen is true,
     * so it returns only after seeing the page lock free. With indexForThread 31, each nap is 0 to
     * 310 ms. The do-while always sleeps at least once, and indexForThread must be at least 0 or
     * nextInt throws.
     */
    public void latence(Integer indexForThread) {
        do {
            try {
                Random rand = new Random();
                int n = rand.nextInt(indexForThread * 10 + 1);
                Thread.sleep(n);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (pageOpen);
    }

    /**
     * Renders pages start to end of the shared document. Each page's open, render and close sits
     * between setting pageOpen true and setting it back to false, so tasks with different page
     * ranges take turns on the renderer. mainFolder is not read.
     */
    public void pdfProcess(String mainFolder, String outputFile, Integer start, Integer end) {
        try {
            Boolean isSurrounded = false;

            Boolean pageView = false;
            // The loop also continues while pageView is true, so a last page that failed to open
            // is retried after end.
            for (int i = start; i <= end || pageView; ++i) {
                if (this.isCancel) {
                    this.cancel(true);
                    return;
                }
                // Undoes the loop's ++i so the page that failed to open is tried again.
                if (pageView) {
                    i--;
                    pageView = false;
                }
                // Wait times are spread by each task's start page; a task that finds the lock
                // taken first waits one extra round.
                if (!pageOpen) {
                    //wait random time to allow thread to apply without block each other
                    latence(start * 10 + 1);
                } else {
                    latence(10);
                    latence(start * 10 + 1);
                }
                // Claims the shared renderer; it is released after the page is closed or when
                // openPage fails.
                pageOpen = true;

                if (!this.isCancel) {

                    try {
                        currentPagePdf = document.openPage(i);
                    } catch (Exception e) {
                        // On failure the lock is released, the task waits one second, and the same
                        // page is retried through pageView.
                        pageView = true;
                        pageOpen = false;
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        continue;
                    }

                    // Page size in points, used for the aspect ratio and, for uncut pages, for the
                    // render size.
                    int widthOfImg = currentPagePdf.getWidth();
                    int heightOfImg = currentPagePdf.getHeight();
                    Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
                    if (cutable) {
                        int scaleRatio = 3;

                        int width = 600;
                        // Same 600-pixel-wide sizing as for image files, taken from the page size:
                        // a 612 x 792 page gives floor(600 / 0.7727) = 776.
                        int height = (int) Math.floor(width / ((double) widthOfImg / (double) heightOfImg));
                        Bitmap resizedBitmapCut = Bitmap.createBitmap(width, height, bitmapConfig);
                        pageWidth = resizedBitmapCut.getWidth();
                        pageHeight = resizedBitmapCut.getHeight();

                        Bitmap resizedBitmap = Bitmap.createBitmap(width * scaleRatio, height * scaleRatio, bitmapConfig);
                        // With no clip or transform, each render draws the whole page scaled to
                        // fill its bitmap; pixels left unpainted stay 0, which getPixelColor reads
                        // as white.
                        currentPagePdf.render(resizedBitmapCut, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        currentPagePdf.render(resizedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // The page is closed and the lock released before generateImage, so other
                        // tasks can render while this one cuts.
                        currentPagePdf.close();
                        pageOpen = false;

                        isSurrounded = generateImage(resizedBitmapCut, resizedBitmap, isSurrounded, outputFile, i);

                    } else {
                        // Uncut pages are rendered at twice their point size in print mode and
                        // saved directly as croppedimage_<i>.png.
                        int scaleRatio = 2;
                        Bitmap bitmap = Bitmap.createBitmap(widthOfImg * scaleRatio, heightOfImg * scaleRatio, bitmapConfig);
                        currentPagePdf.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        currentPagePdf.close();
                        pageOpen = false;
                        createImage(outputFile + "/croppedimage_" + i + ".png", bitmap);
                    }
                    // Counted only for a rendered page; cancellation or a failed open skips it.
                    nbPagesProcessed++;
                    publishProgress(nbPagesProcessed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the page whole or cuts it into panels.
     *
     * @return whether the page is cut
     */
    public Boolean generateImage(Bitmap immutableBitmapCut, Bitmap immutableBitmap, Boolean isSurrounded, String outputFile, int i) {
        // Mutable ARGB_8888 copies, so later steps can read and paint pixels without changing the
        // bitmaps the caller passed in.
        Bitmap bitmapCut = immutableBitmapCut.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap bitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);

        int whiteBaseColor = Color.WHITE;

        // Index 5 and above are always cut. Index 0 is never tested, so it is saved whole unless
        // an earlier page of the range already turned cutting on. Indices 1 to 4 are tested with
        // isCutablePage until one passes.
        if (i >= 5) {
            isSurrounded = true;
        }
        if (!isSurrounded && i != 0) {
            isSurrounded = isCutablePage(bitmapCut, whiteBaseColor);
        }

        if (!isSurrounded) {
            // Whole pages are saved from the large copy as croppedimage_<i>.png.
            createImage(outputFile + "/croppedimage_" + i + ".png", bitmap);
        } else {
            int baseColorCut = whiteBaseColor;
            int scaleRatio = 3;
            // Cutting starts with a horizontal pass at depth 0 on a new page, with i_ as the name
            // prefix that nested cuts extend.
            cutImage(0, outputFile, bitmapCut, bitmap, scaleRatio, baseColorCut, "horizontal", i + "_", true);
        }
        return isSurrounded;
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        super.onProgressUpdate(value);
        // Forwards each published count to the manager on the UI thread; the value itself is not
        // passed on.
        this.imageCropperManager.progressUpdate();
    }

    static public int getPixelColor(Bitmap image, int x, int y) {
        // A freshly created bitmap has every pixel at 0, so areas a PDF render leaves unpainted
        // count as white background here.
        int color = image.getPixel(x, y);

        // fully transparent black counts as white
        if (color == 0) {
            return Color.WHITE;
        }
        return color;
    }

    static public boolean isCutablePage(Bitmap image, int baseColor) {
        // Looks only at the leftmost 20% of each row. For a 600 x 900 scan, that is columns 0 to
        // 119, and the page counts as cutable when 585 to 891 of its 900 rows have a non-white
        // pixel there.
        Integer maxXToCrop = (int) Math.floor(image.getWidth() * 0.20);
        Integer rowsSimilarsTo0 = 0;


        int currentColor;
        for (Integer y = 0; y < image.getHeight(); y++) {
            for (Integer x = 0; x < maxXToCrop; x++) {
                currentColor = getPixelColor(image, x, y);

                // A row is counted once, at its first pixel that is not similar to the base color.
                if (!similarTo(baseColor, currentColor)) {
                    //DIFFERENT COLOR SO NOT SIMILAR
                    rowsSimilarsTo0++;
                    break;
                }
            }
        }

        // cutable when most rows, but not nearly all, have content near the left edge
        if (rowsSimilarsTo0 < (0.65 * image.getHeight()) || rowsSimilarsTo0 > (0.99 * image.getHeight())) {
            return false;
        }
        return true;
    }


    /**
     * Paints a border thickness pixels wide in color along all four edges of bitmapOrig in place
     * and returns the same bitmap; it needs a mutable bitmap and a thickness no larger than either
     * side.
     */
    static public Bitmap drawFrame(Bitmap bitmapOrig, int color, int thickness) {
        for (Integer x = 0; x < bitmapOrig.getWidth(); x++) {
            for (Integer j = 0; j < thickness; j++) {
                bitmapOrig.setPixel(x, 0 + j, color);
                bitmapOrig.setPixel(x, bitmapOrig.getHeight() - 1 - j, color);
            }
        }
        for (Integer y = 0; y < bitmapOrig.getHeight(); y++) {
            for (Integer j = 0; j < thickness; j++) {
                bitmapOrig.setPixel(0 + j, y, color);
                bitmapOrig.setPixel(bitmapOrig.getWidth() - 1 - j, y, color);
            }
        }
        return bitmapOrig;
    }

    /**
     * Looks at the pixel one step diagonally down and right of (x, y): if it is in range and
     * similar to the base color, returns y + 1 for horizontal or x + 1 for vertical, otherwise -1.
     */
    static public Integer adjustImage(Bitmap image, int baseColor, String orientation, Integer x, Integer y) {
        if (orientation.equals("horizontal") && x + 1 < image.getWidth() && x >= 0 && y + 1 < image.getHeight() && similarTo(baseColor, getPixelColor(image, x + 1, y + 1))) {
            return y + 1;
        }

        if (orientation.equals("vertical") && y + 1 < image.getHeight() && y >= 0 && x + 1 < image.getWidth() && similarTo(baseColor, getPixelColor(image, x + 1, y + 1))) {
            return x + 1;
        }
        return -1;
    }

    /**
     * True only for an interior pixel whose four direct neighbours all match the base color; a
     * pixel on the image border always gives false.
     */
    static public boolean baseColorSurrounded(Bitmap image, int baseColor, Integer x, Integer y) {
        if (y > 0 && y < image.getHeight() - 1 && x > 0 && x < image.getWidth() - 1) {
            boolean topColor = similarTo(baseColor, getPixelColor(image, x, (y - 1)));
            boolean bottomColor = similarTo(baseColor, getPixelColor(image, x, (y + 1)));
            boolean leftColor = similarTo(baseColor, getPixelColor(image, (x - 1), y));
            boolean rightColor = similarTo(baseColor, getPixelColor(image, (x + 1), y));
            if (topColor && bottomColor && leftColor && rightColor) {
                return true;
            }
        }
        return false;
    }

    /**
     * A valid step for followImage: inside the image, not base-colored, and not a lone pixel
     * enclosed by base color on all four sides, so single-pixel specks cannot carry the path
     * across a gap.
     */
    static public Boolean isNextCoord(Bitmap image, int baseColor, int x, int y) {
        if (x >= 0 && x <= image.getWidth() - 1 && y >= 0 && y <= image.getHeight() - 1) {
            int currentColor = getPixelColor(image, x, y);

            if (!similarTo(baseColor, currentColor) && !baseColorSurrounded(image, baseColor, x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the outline starting at (x, y), on the left or right side depending on leftOrRight.
     * <p>
     * Returns the furthest y reached (horizontal) or the furthest x reached (vertical), or 0 when the path strays.
     */
    static public Integer followImage(Bitmap image, int baseColor, int x, int y, String orientation, String leftOrRight) {
        // nextStep holds the current probing state. Each state tries a diagonal move that switches
        // state, then a straight move that keeps the state, and otherwise switches state without
        // moving.
        String nextStep;
        Integer bestY = 0;
        Integer bestX = 0;
        double xFinal;
        double limitDiff;
        Integer xStart = x;
        Integer yStart = y;
        Integer oldLoopx = 0;
        Integer oldLoopy = 0;

        // Horizontal traces must reach x at 97% of the width without drifting more than 10% of the
        // height from the start row; vertical traces must reach y at 97% of the height within 5%
        // of the width. A 600 x 900 scan gives horizontal xFinal 582 and limitDiff 90.
        if (orientation.equals("horizontal")) {
            //bestY
            nextStep = "left";
            bestY = y;
            xFinal = (0.97 * image.getWidth());
            limitDiff = 0.1 * image.getHeight();
        } else {
            //bestX
            nextStep = "up";
            bestX = x;
            xFinal = (0.97 * image.getHeight());
            limitDiff = 0.05 * image.getWidth();
        }

        while ((orientation.equals("horizontal") && x < xFinal) || (orientation.equals("vertical") && y < xFinal)) {
            if (orientation.equals("horizontal")) {
                // The path may step back at most 10 pixels behind its start and stray at most
                // limitDiff from its start line; beyond either limit it is abandoned with 0.
                if (x < xStart - 10) {
                    return 0;
                }
                if (Math.abs(y - yStart) > limitDiff) {
                    return 0;
                }
                bestY = (y > bestY) ? y : bestY;
            } else {
                if (y < yStart - 10) {
                    return 0;
                }
                if (Math.abs(x - xStart) > limitDiff) {
                    return 0;
                }
                bestX = (x > bestX) ? x : bestX;
            }

            // In the left state the trace moves along y, downward for right and upward for left,
            // stepping one column back diagonally when it can; when neither move is open it
            // changes state without moving.
            if (nextStep.equals("left")) {
                if (leftOrRight.equals("right")) {
                    if (isNextCoord(image, baseColor, x - 1, y + 1)) {
                        nextStep = "up";
                        x = x - 1;
                        y = y + 1;
                    } else if (isNextCoord(image, baseColor, x, y + 1)) {
                        //top
                        y = y + 1;
                    } else {
                        nextStep = "down";
                    }
                } else {
                    if (isNextCoord(image, baseColor, x - 1, y - 1)) {
                        nextStep = "down";
                        x = x - 1;
                        y = y - 1;
                    } else if (isNextCoord(image, baseColor, x, y - 1)) {
                        //bottom
                        y = y - 1;
                    } else {
                        nextStep = "up";
                    }
                }
            } else if (nextStep.equals("up")) {
                // In the up state the trace moves along x, backward for right and forward for
                // left, with a diagonal that also moves y up by one.
                if (leftOrRight.equals("right")) {
                    if (isNextCoord(image, baseColor, x - 1, y - 1)) {
                        nextStep = "right";
                        x = x - 1;
                        y = y - 1;
                    } else if (isNextCoord(image, baseColor, x - 1, y)) {
                        x = x - 1;
                    } else {
                        nextStep = "left";
                    }
                } else {
                    if (isNextCoord(image, baseColor, x + 1, y - 1)) {
                        nextStep = "left";
                        x = x + 1;
                        y = y - 1;
                    } else if (isNextCoord(image, baseColor, x + 1, y)) {
                        x = x + 1;
                    } else {
                        nextStep = "right";
                    }
                }
            } else if (nextStep.equals("down")) {
                // In the horizontal down state the trace moves along x, forward for right and
                // backward for left, with a diagonal that also moves y down by one.
                if (orientation.equals("horizontal")) {
                    if (leftOrRight.equals("right")) {
                        if (isNextCoord(image, baseColor, x + 1, y + 1)) {
                            nextStep = "left";
                            x = x + 1;
                            y = y + 1;
                        } else if (isNextCoord(image, baseColor, x + 1, y)) {
                            x = x + 1;
                        } else {
                            nextStep = "right";
                        }
                    } else {
                        if (isNextCoord(image, baseColor, x - 1, y + 1)) {
                            nextStep = "right";
                            x = x - 1;
                            y = y + 1;
                        } else if (isNextCoord(image, baseColor, x - 1, y)) {
                            x = x - 1;
                        } else {
                            nextStep = "left";
                        }
                    }
                } else {
                    // Vertical down jumps straight down over base-colored pixels to the next
                    // content, stopping at xFinal; a second jump from the exact spot of the
                    // previous one means the trace is stuck, so it returns 0.
                    if (x == oldLoopx && y == oldLoopy) {
                        return 0;
                    } else {
                        oldLoopx = x;
                        oldLoopy = y;
                        do {
                            y++;
                        } while (similarTo(baseColor, getPixelColor(image, x, y)) && y < xFinal);
                        nextStep = "up";
                    }
                }
            } else if (nextStep.equals("right")) {
                // Horizontal right is the gap jump: x advances over base-colored pixels on row y
                // until content or xFinal, then tracing resumes in the left state. A jump repeated
                // from the same position makes no progress, so it returns 0.
                if (orientation.equals("horizontal")) {
                    if (x == oldLoopx && y == oldLoopy) {
                        return 0;
                    } else {
                        oldLoopx = x;
                        oldLoopy = y;
                        do {
                            x++;
                        } while (similarTo(baseColor, getPixelColor(image, x, y)) && x < xFinal);
                        nextStep = "left";
                    }
                } else {
                    Integer currentX;
                    Integer currentY;
                    String nextDirection;

                    // Vertical right moves x forward, trying the diagonal first (up for right,
                    // down for left), then a straight step along y, and otherwise switches state.
                    if (leftOrRight == "right") {
                        currentX = x + 1;
                        currentY = y - 1;
                        nextDirection = "down";
                    } else {
                        currentX = x + 1;
                        currentY = y + 1;
                        nextDirection = "up";
                    }
                    if (isNextCoord(image, baseColor, currentX, currentY)) {
                        x = currentX;
                        y = currentY;
                        nextStep = nextDirection;
                    } else {
                        if (leftOrRight.equals("right")) {
                            currentX = x;
                            currentY = y - 1;
                        } else {
                            currentX = x;
                            currentY = y + 1;
                        }
                        if (isNextCoord(image, baseColor, currentX, currentY)) {
                            y = currentY;
                        } else {
                            if (leftOrRight.equals("right")) {
                                nextStep = "up";
                            } else {
                                nextStep = "down";
                            }
                        }
                    }
                }
            }
        }
        // Once the target is reached, the back-step limit is checked again and the final position
        // is folded into the best value.
        if (orientation.equals("horizontal")) {
            if (x < xStart - 10) {
                return 0;
            }
            bestY = (y > bestY) ? y : bestY;
            return bestY;
        } else {
            if (y < yStart - 10) {
                return 0;
            }
            bestX = (x > bestX) ? x : bestX;
            return bestX;
        }
    }

    /**
     * Recursively cuts the image into panels along rows (horizontal) or columns (vertical) of the base color
     * and saves each panel.
     */
    public void cutImage(int loop, String outputFile, Bitmap bitmap, Bitmap bitmapOrig, int scaleRatio, int baseColor, String orientation, String loopName, Boolean isNewPage) {

        // Each call scans bitmap, the scan-scale region, and crops bitmapOrig at the same
        // coordinates multiplied by scaleRatio, so bitmapOrig must be scaleRatio times the size of
        // bitmap. loop counts nesting depth: followImage runs only at depth 1, the first
        // horizontal pass of a page.
        Integer x = 0;
        Integer y = 0;
        Integer currentColor;
        Boolean rowHaveColor = true;
        Boolean isColored = false;


        Integer yEmpty = null;
        Integer xDifferent = -1;
        Boolean continuePath = true;

        // Horizontal passes look for content only in the leftmost 80% of each row, and vertical
        // passes only in the top 80% of each column.
        Integer maxXToCrop = (int) Math.floor(bitmap.getWidth() * 0.80);
        Integer maxYToCrop = (int) Math.floor(bitmap.getHeight() * 0.80);

        Integer xIndexToCrop = 0;
        Integer yIndexToCrop = 0;

        Integer cutPageCount = 0;

        Integer yIndexStart;
        Integer lastYFound;
        // A band must span more than 10% of the region before gutter checks or followImage are
        // tried at its current row or column.
        double xClusterMin = bitmap.getWidth() * 0.10;
        double yClusterMin = bitmap.getHeight() * 0.10;

        loop++;

        if (isNewPage && orientation.equals("horizontal")) {
            boolean angleHorizontal = getAngleRotation(bitmapOrig, baseColor, false, null) != 0;
        }

        // Horizontal pass: walks rows from the top, opens a band at the first row with content and
        // closes it at a row without content; yIndexStart marks the band's first row and yEmpty
        // its last.
        if (orientation.equals("horizontal")) {
            y = 0;
            xIndexToCrop = maxXToCrop;
            yIndexStart = null;
            lastYFound = -1;

            while (y < bitmap.getHeight()) {
                // lastYFound is the furthest row reached before a jump back to a gap's middle row,
                // and it stops the scan from revisiting rows above it.
                if (y <= lastYFound) {
                    y = lastYFound + 1;
                }

                if (isCancel) {
                    return;
                }
                rowHaveColor = true;
                // stays null when the row has no colored pixel
                yEmpty = null;
                for (x = 0; x < xIndexToCrop; x++) {
                    currentColor = getPixelColor(bitmap, x, y);

                    if (!similarTo(baseColor, currentColor)) {
                        if (yIndexStart == null) {
                            //ignore when isolated point
                            if (isNewPage && isIsolatedPoint(x, y, bitmap, baseColor, loop)) {
                                continue;
                            }

                            yIndexStart = y;
                        }
                        if (yIndexStart != null) {
                            // if too little
                            if ((y - yIndexStart) > yClusterMin && (x > (bitmap.getWidth() * 0.15)) && y > 0 && y < bitmap.getHeight() - 1) {
                                // At depth 1 a tall band is handed to followImage, tracing first
                                // on the left and then on the right. A nonzero result becomes the
                                // band's last row and ends the row scan, while 0 from both traces
                                // falls through to the plain downward walk.
                                if (loop == 1) {
                                    // Return the best y
                                    Integer yBestStart = followImage(bitmap, baseColor, x, y, orientation, "left");
                                    if (yBestStart == 0) {
                                        yBestStart = followImage(bitmap, baseColor, x, y, orientation, "right");
                                    }
                                    if (yBestStart != 0) {
                                        yEmpty = yBestStart;
                                        break;
                                    }

                                } else {
                                    //check near gutter
                                    int topLine = y + 1;
                                    // Deeper levels measure the run of base color on either side
                                    // of row y in column x; topLine and bottomLine fall back to y
                                    // itself when there is no such run.
                                    int bottomLine = y - 1;
                                    while (bottomLine > 0 && similarTo(baseColor, getPixelColor(bitmap, x, bottomLine))) {
                                        bottomLine--;
                                    }
                                    if (bottomLine == y - 1) {
                                        bottomLine = y;
                                    }

                                    while (topLine < bitmap.getHeight() - 1 && similarTo(baseColor, getPixelColor(bitmap, x, topLine))) {
                                        topLine++;
                                    }
                                    if (topLine == y + 1) {
                                        topLine = y;
                                    }
                                    int difference = topLine - bottomLine;

                                    // A gap narrower than 3% of the region's width and wider than
                                    // 1 moves the scan to its middle row, where it goes on with
                                    // the next column: bottomLine 100 and topLine 110 send y to
                                    // 105.
                                    if (difference < bitmap.getWidth() * 0.03 && difference > 1 && y != (int) Math.floor((topLine + bottomLine) / 2)) {
                                        //move to the middle of the gap to avoid the septum
                                        lastYFound = y > lastYFound ? y : lastYFound;
                                        y = (int) Math.floor((topLine + bottomLine) / 2);
                                        continue;
                                    }
                                }
                            }
                            // continue to go down while the content goes on
                            while (y < bitmap.getHeight() - 1 && continuePath) {
                                // From the first content pixel, the scan follows column x downward
                                // while the next pixel is also content; the last such row ends
                                // this stretch of the band.
                                continuePath = !similarTo(baseColor, getPixelColor(bitmap, x, y + 1));
                                if (continuePath) {
                                    y++;
                                }
                            }
                            continuePath = true;
                            rowHaveColor = false;
                            isColored = true;
                            yEmpty = y;
                        }
                        break;
                    }
                }
                // A row with no content, or one whose content was skipped as isolated, leaves
                // yEmpty at the current row.
                if (yEmpty == null) {
                    yEmpty = y;
                }

                // A band is cut when the row never reached the downward walk (rowHaveColor still
                // true) or the stretch ran to the last row, and the band is taller than 8% of the
                // page height (72 px for a 900-px page); shorter bands stay open and keep growing.
                // isColored is tested before the subtraction, so yIndexStart is never read while
                // null.
                if ((rowHaveColor || yEmpty == bitmap.getHeight() - 1) && isColored && yEmpty - yIndexStart > (0.08) * pageHeight) {
                    continuePath = true;

                    Bitmap clipped = Bitmap.createBitmap(bitmap, 0, yIndexStart, bitmap.getWidth(), yEmpty - yIndexStart);
                    Bitmap clippedOrig = Bitmap.createBitmap(bitmapOrig, 0, yIndexStart * scaleRatio, bitmapOrig.getWidth(), (yEmpty - yIndexStart) * scaleRatio);
                    // If the first band found reaches the last 10% of the region, there is no
                    // horizontal cut: a new page gets one vertical pass over that band under the
                    // same name, a nested region is saved as it is, and either way the scan ends.
                    if (cutPageCount == 0 && yEmpty > (bitmap.getHeight() - yClusterMin)) {
                        // Move the page if there is no possible cut
                        cutPageCount++;

                        if (isNewPage) {
                            cutImage(loop, outputFile, clipped, clippedOrig, scaleRatio, baseColor, "vertical", loopName, false);
                        } else {
                            createImage(outputFile + "/croppedimage_" + loopName + ".png", clippedOrig);
                        }

                        return;
                    }
                    // Otherwise each band is numbered and cut vertically under a longer name: the
                    // second band of page 4 is scanned as 4_2_, and its columns become 4_2_1_,
                    // 4_2_2_ and so on.
                    cutPageCount++;
                    cutImage(loop, outputFile, clipped, clippedOrig, scaleRatio, baseColor, "vertical", loopName + String.valueOf(cutPageCount) + "_", isNewPage);


                    isColored = false;
                    yIndexStart = null;
                }

                // Scanning resumes on the row after the band's last content row.
                y = yEmpty + 1;
            }
        }
        // Vertical pass: the same band logic over columns, always with the gutter check, and each
        // band is cut again horizontally with isNewPage false.
        if (orientation.equals("vertical")) {
            Integer xIndexStart = null;
            x = 0;
            yIndexToCrop = maxYToCrop;

            for (; x < bitmap.getWidth(); x++) {
                if (x <= xDifferent) {
                    x = xDifferent + 1;
                }

                if (isCancel) {
                    return;
                }
                rowHaveColor = true;
                for (y = 0; y < yIndexToCrop; y++) {

                    currentColor = getPixelColor(bitmap, x, y);

                    if (!similarTo(baseColor, currentColor)) {
                        if (xIndexStart == null) {
                            //ignore when isolated point
                            if (isNewPage && isIsolatedPoint(x, y, bitmap, baseColor, loop)) {
                                continue;
                            }
                            xIndexStart = x;
                        }
                        if (xIndexStart != null) {

                            if ((x - xIndexStart) > xClusterMin && (y > (bitmap.getHeight() * 0.15)) && x > 0 && x < bitmap.getWidth() - 1) {

                                //check near coordinates
                                int rightLine = x + 1;
                                // Measures the run of base color to the left and right of (x, y)
                                // on row y, falling back to x when there is none.
                                int leftLine = x - 1;
                                while (rightLine < bitmap.getWidth() - 1 && similarTo(baseColor, getPixelColor(bitmap, rightLine, y))) {
                                    rightLine++;
                                }
                                if (rightLine == x + 1) {
                                    rightLine = x;
                                }

                                while (leftLine > 0 && similarTo(baseColor, getPixelColor(bitmap, leftLine, y))) {
                                    leftLine--;
                                }
                                if (leftLine == x - 1) {
                                    leftLine = x;
                                }
                                int difference = rightLine - leftLine;


                                // A gap narrower than 3% of the region's height and wider than 1
                                // moves the scan to the middle column; xDifferent then keeps the
                                // loop from returning to columns already passed.
                                if (difference < bitmap.getHeight() * 0.03 && difference > 1 && x != (int) Math.floor((rightLine + leftLine) / 2)) {
                                    //move to the middle of the gap to avoid the septum
                                    xDifferent = x > xDifferent ? x : xDifferent;
                                    x = (int) Math.floor((rightLine + leftLine) / 2);
                                    continue;
                                }
                            }
                            // continue to go right while the content goes on
                            while (x < bitmap.getWidth() - 1 && continuePath) {
                                continuePath = !similarTo(baseColor, getPixelColor(bitmap, x + 1, y));
                                if (continuePath) {
                                    x++;
                                }
                            }
                            continuePath = true;
                            rowHaveColor = false;
                            isColored = true;
                        }
                        break;
                    }
                }
                // Keeps xIndexStart set whenever isColored is set, so the subtraction below never
                // unboxes null.
                if (isColored && xIndexStart == null) {
                    xIndexStart = x;
                }
                // Closes a column band wider than 10% of the page width (60 px at 600) when the
                // column had no content or the last column is reached.
                if ((rowHaveColor || x == bitmap.getWidth() - 1) && isColored && (x - xIndexStart) > pageWidth * 0.1) {
                    continuePath = true;

                    Bitmap clipped = Bitmap.createBitmap(bitmap, xIndexStart, 0, x - xIndexStart, bitmap.getHeight());
                    Bitmap clippedOrig = Bitmap.createBitmap(bitmapOrig, xIndexStart * scaleRatio, 0, (x - xIndexStart) * scaleRatio, bitmapOrig.getHeight());
                    // A single band that reaches the last 10% of the width means there is no
                    // vertical cut, so the region is saved from bitmapOrig under the current name.
                    if (cutPageCount == 0 && x > (bitmap.getWidth() - xClusterMin)) {
                        // Move the page if there is no possible cut
                        cutPageCount++;
                        createImage(outputFile + "/croppedimage_" + loopName + ".png", clippedOrig);
                        return;
                    }
                    cutPageCount++;
                    // Each column band is cut horizontally again, one level deeper.
                    cutImage(loop, outputFile, clipped, clippedOrig, scaleRatio, baseColor, "horizontal", loopName + String.valueOf(cutPageCount) + "_", false);

                    isColored = false;
                    xIndexStart = null;
                }
            }

        }
        // Nothing was cut at this level, so the scan-scale bitmap is saved as the region's image;
        // a cancelled scan saves nothing.
        if (cutPageCount == 0 && !this.isCancel) {
            createImage(outputFile + "/croppedimage_" + loopName + ".png", bitmap);
        }
    }

    /**
     * Scales eight corner coordinates by x and y with floor, adding 1 to rhx, rlx, lly and rly: at
     * x = 3, lhx 10 becomes 30 and rhx 10 becomes 31. Every key must be present, since a missing
     * one unboxes null.
     */
    static public Map<String, Integer> resizeCoord(Map<String, Integer> coord, double x, double y) {
        Map<String, Integer> newCoord = new HashMap<>();
        newCoord.put("lhx", (int) Math.floor((coord.get("lhx")) * x));
        newCoord.put("lhy", (int) Math.floor((coord.get("lhy") * y)));
        newCoord.put("rhx", (int) Math.floor((coord.get("rhx")) * x) + 1);
        newCoord.put("rhy", (int) Math.floor((coord.get("rhy") * y)));
        newCoord.put("llx", (int) Math.floor((coord.get("llx") * x)));
        newCoord.put("lly", (int) Math.floor((coord.get("lly") * y)) + 1);
        newCoord.put("rlx", (int) Math.floor((coord.get("rlx")) * x) + 1);
        newCoord.put("rly", (int) Math.floor((coord.get("rly") * y)) + 1);
        return newCoord;
    }

    /**
     * Writes the bitmap as PNG, a lossless format that ignores the quality argument. Failures are
     * printed and not passed to the caller.
     */
    static public void createImage(String bitmapFilePath, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(new File(bitmapFilePath));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two tests on RGB, with alpha ignored: each base channel divided by the matching current
     * channel must lie strictly between 0.6 and 1.4, and the current channels must be within 0.8
     * to 1.2 of each other, which means near grey. With white as the base, each channel must be
     * 183 to 255, so (200, 200, 200) matches and (200, 150, 200) fails.
     */
    static public boolean similarTo(int baseColor, int currentColor) {
        double baseRed = Color.red(baseColor);
        double currentRed = Color.red(currentColor);
        double baseBlue = Color.blue(baseColor);
        double currentBlue = Color.blue(currentColor);
        double baseGreen = Color.green(baseColor);
        double currentGreen = Color.green(currentColor);
        // A zero current channel gives an infinite or NaN ratio, which fails every comparison, so
        // black never matches a white base.
        double ratioRed = baseRed / currentRed;
        double ratioBlue = baseBlue / currentBlue;
        double ratioGreen = baseGreen / currentGreen;
        if (ratioRed > 0.6 && ratioRed < 1.4 && ratioBlue > 0.6 && ratioBlue < 1.4 && ratioGreen > 0.6 && ratioGreen < 1.4) {
            double redToBlue = currentRed / currentBlue;
            double redToGreen = currentRed / currentGreen;
            double blueToGreen = currentBlue / currentGreen;
            return redToBlue > 0.8 && redToBlue < 1.2 && redToGreen > 0.8 && redToGreen < 1.2 && blueToGreen > 0.8 && blueToGreen < 1.2;
        }
        return false;
    }

    /**
     * Estimates page tilt in degrees from the top edge of the content. The first content found
     * scanning rows marks the top; content found 5% of the height lower gives a side column moved
     * 5% of the width inward. From there, the topmost content pixels of a few columns are averaged
     * into one centroid per side. A result of 0 means no usable tilt.
     */
    static public double getAngleRotation(Bitmap bitmap, int baseColor, Boolean isBetterAngle, Double betterAngle) {
        int currentColor;
        int x = 0;
        int y = 0;
        double centroidXTopLeft = 0;
        double centroidYTopLeft = 0;

        double centroidXTopRight = 0;
        double centroidYTopRight = 0;

        Boolean leftSidePoint = false;

        Boolean rightSidePoint = false;

        double xOfSidePoint = bitmap.getWidth() * 0.05;
        double yOfSidePoint = bitmap.getHeight() * 0.05;
        Bitmap bitmapCut;
        Integer leftSideX = null;
        Integer rightSideX = null;

        // For a 600 x 900 bitmap, maxPoints is 12 columns, the side offset is 30 px and the
        // downward step is 45 px.
        int maxPoints = (int) Math.round(0.02 * bitmap.getWidth());
        Integer TopLeftXPoints = 0;
        Integer TopRightXPoints = 0;

        // The confirming pass measures the bitmap rotated by 180 degrees and compares the result
        // with the angle found on the upright one.
        if (isBetterAngle) {
            bitmapCut = rotateImage(180, bitmap, baseColor);
        } else {
            bitmapCut = bitmap;
        }

        //to get left side point
        for (y = 0; y < bitmapCut.getHeight(); y++) {
            for (x = 0; x < bitmapCut.getWidth(); x++) {
                currentColor = getPixelColor(bitmapCut, x, y);
                boolean currentColorValid = similarTo(baseColor, currentColor);

                if (!leftSidePoint && !currentColorValid) {
                    leftSidePoint = true;
                    // Skips 5% of the height below the first content row; the loop's y++ adds one
                    // more row.
                    y = (int) Math.round(y + yOfSidePoint);
                    break;
                } else if (leftSidePoint && !currentColorValid) {
                    // The second content hit supplies the side column, moved inward by 5% of the
                    // width.
                    leftSideX = (int) Math.round(x + xOfSidePoint);
                    break;
                }
            }
            if (leftSideX != null) {
                break;
            }
        }

        if (leftSideX == null) {
            return 0;
        }

        // Columns without content are skipped and do not count toward maxPoints.
        for (x = leftSideX; x < bitmapCut.getWidth(); x++) {
            for (y = 0; y < bitmapCut.getHeight(); y++) {
                currentColor = getPixelColor(bitmapCut, x, y);
                //first non-base pixel of the column
                if (!similarTo(baseColor, currentColor) && TopLeftXPoints < maxPoints) {
                    centroidXTopLeft += x;
                    centroidYTopLeft += y;
                    TopLeftXPoints++;
                    break;
                }
            }
            // PRECISION
            if (TopLeftXPoints == maxPoints) {
                break;
            }
        }

        // Finding no content column means there is no angle.
        if (TopLeftXPoints == 0) {
            return 0;
        }

        centroidXTopLeft = centroidXTopLeft / TopLeftXPoints;
        centroidYTopLeft = centroidYTopLeft / TopLeftXPoints;

        //to get right side point
        for (y = 0; y < bitmapCut.getHeight(); y++) {
            // Mirror of the left search, scanning each row from the right edge inward; column 0 is
            // never checked here.
            for (x = bitmapCut.getWidth() - 1; x > 0; x--) {
                currentColor = getPixelColor(bitmapCut, x, y);
                boolean currentColorValid = similarTo(baseColor, currentColor);

                if (!rightSidePoint && !currentColorValid) {
                    rightSidePoint = true;
                    y = (int) Math.round(y + yOfSidePoint);
                    break;
                } else if (rightSidePoint && !currentColorValid) {
                    rightSideX = (int) Math.round(x - xOfSidePoint);
                    break;
                }
            }
            if (rightSideX != null) {
                break;
            }
        }

        if (rightSideX == null) {
            return 0;
        }

        for (x = rightSideX; x > 0; x--) {
            for (y = 0; y < bitmapCut.getHeight(); y++) {
                currentColor = getPixelColor(bitmapCut, x, y);
                //first non-base pixel of the column
                if (!similarTo(baseColor, currentColor) && TopRightXPoints < maxPoints) {
                    centroidXTopRight += x;
                    centroidYTopRight += y;
                    TopRightXPoints++;
                    break;
                }
            }
            // PRECISION
            if (TopRightXPoints == maxPoints) {
                break;
            }
        }

        if (TopRightXPoints == 0) {
            return 0;
        }

        centroidXTopRight = centroidXTopRight / TopRightXPoints;
        centroidYTopRight = centroidYTopRight / TopRightXPoints;

        double A;
        double B;
        double C;
        double angle;

        // tilt between the two top centroids, from the law of cosines
        A = Math.sqrt(Math.pow(centroidXTopLeft - centroidXTopRight, 2) + Math.pow(centroidYTopRight - centroidYTopRight, 2));
        // A works out to the horizontal distance between the centroids, B to their straight
        // distance and C to their vertical distance, so the angle found is atan(|dy| / |dx|): with
        // dx 300 and dy 3 that is about 0.57 degrees.
        B = Math.sqrt(Math.pow(centroidXTopLeft - centroidXTopRight, 2) + Math.pow(centroidYTopLeft - centroidYTopRight, 2));
        C = Math.sqrt(Math.pow(centroidXTopLeft - centroidXTopLeft, 2) + Math.pow(centroidYTopRight - centroidYTopLeft, 2));


        angle = Math.acos((Math.pow(A, 2) + Math.pow(B, 2) - Math.pow(C, 2)) / (2 * A * B));

        // The angle is negative when the left centroid sits higher, with a smaller y, than the
        // right one.
        angle = centroidYTopLeft < centroidYTopRight ? -Math.abs(angle) : Math.abs(angle);
        angle = ((angle) * 180) / Math.PI;
        // Centroids with equal x make A zero and the cosine 0/0, which ends here as 0.
        if (Double.isNaN(angle)) {
            return 0;

        }

        // The confirming pass accepts its own angle only if it is within 0.3 degrees of the first
        // measurement.
        if (isBetterAngle) {
            if (Math.abs(angle - betterAngle) < 0.3) {
                return angle;
            }
            return 0;
        }
        // Tilts over 1.8 degrees are rejected, tilts over 0.15 must be confirmed by the 180-degree
        // pass, and smaller ones are returned as measured.
        if (Math.abs(angle) > 1.8) {
            return 0;
        }
        if (Math.abs(angle) > 0.15) {
            return getAngleRotation(bitmapCut, baseColor, true, angle);
        }
        return angle;
    }

    /**
     * Rotates by angle degrees; createBitmap with the matrix enlarges the result to hold the
     * rotated image and filters it, then cleanAngle repaints edge pixels whose red, green and blue
     * are all 0 with baseColor.
     */
    static public Bitmap rotateImage(double angle, Bitmap bitmapOrig, int baseColor) {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) angle);
        bitmapOrig = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);

        bitmapOrig = cleanAngle(bitmapOrig, baseColor);

        return bitmapOrig;
    }

    /**
     * Replaces the black corners left by a rotation with the base color.
     */
    static public Bitmap cleanAngle(Bitmap bitmapOrig, int baseColor) {
        // Four passes over the columns, walking either from the top down or from the bottom up,
        // painting baseColor over pixels whose red, green and blue are all 0 and stopping at the
        // first pixel that is not. A pixel that reads 0 overall counts as white through
        // getPixelColor, so only black with some alpha is repainted. The passes that run right to
        // left or bottom up stop before column 0 or row 0, and the bitmap must be mutable.
        int currentColor;
        int x = 0;
        int y = 0;

        //from the top, left to right
        for (x = 0; x < bitmapOrig.getWidth(); x++) {
            for (y = 0; y < bitmapOrig.getHeight(); y++) {
                currentColor = getPixelColor(bitmapOrig, x, y);
                int green = Color.green(currentColor);
                int red = Color.red(currentColor);
                int blue = Color.blue(currentColor);

                if (blue == 0 && green == 0 && red == 0) {
                    bitmapOrig.setPixel(x, y, baseColor);
                } else {
                    break;
                }
            }
        }

        //from the top, right to left
        for (x = bitmapOrig.getWidth() - 1; x > 0; x--) {
            for (y = 0; y < bitmapOrig.getHeight(); y++) {
                currentColor = getPixelColor(bitmapOrig, x, y);
                int green = Color.green(currentColor);
                int red = Color.red(currentColor);
                int blue = Color.blue(currentColor);

                if (blue == 0 && green == 0 && red == 0) {
                    bitmapOrig.setPixel(x, y, baseColor);
                } else {
                    break;
                }
            }
        }
        //from the bottom, left to right
        for (x = 0; x < bitmapOrig.getWidth(); x++) {
            for (y = bitmapOrig.getHeight() - 1; y > 0; y--) {
                currentColor = getPixelColor(bitmapOrig, x, y);
                int green = Color.green(currentColor);
                int red = Color.red(currentColor);
                int blue = Color.blue(currentColor);

                if (blue == 0 && green == 0 && red == 0) {
                    bitmapOrig.setPixel(x, y, baseColor);
                } else {
                    break;
                }
            }
        }

        //from the bottom, right to left
        for (x = bitmapOrig.getWidth() - 1; x > 0; x--) {
            for (y = bitmapOrig.getHeight() - 1; y > 0; y--) {
                currentColor = getPixelColor(bitmapOrig, x, y);
                int green = Color.green(currentColor);
                int red = Color.red(currentColor);
                int blue = Color.blue(currentColor);

                if (blue == 0 && green == 0 && red == 0) {
                    bitmapOrig.setPixel(x, y, baseColor);
                } else {
                    break;
                }
            }
        }
        return bitmapOrig;
    }

    /**
     * A same-size scaled bitmap without filtering; isIsolatedPoint paints on it to mark the pixels
     * it has visited.
     */
    static public Bitmap deepCopy(Bitmap src) {
        return Bitmap.createScaledBitmap(src, src.getWidth(), src.getHeight(), false);
    }

    /**
     * Flood fills the content component that holds (startX, startY) and reports whether it stays a
     * small speck. Each popped pixel is painted with the base color so it is not pushed again
     * afterwards. The component is not isolated once its bounding box is wider or taller than 4%
     * of pageWidth (24 px at 600 wide); if the fill runs out first, it is isolated.
     */
    static public boolean isIsolatedPoint(Integer startX, Integer startY, Bitmap bitmap, int baseColor, int loop) {
        Bitmap image = deepCopy(bitmap);
        double area = 0.04 * pageWidth;
        Point start = new Point(startX, startY);
        Stack<Point> stack = new Stack<>();
        stack.add(start);

        Integer xRight = start.x;
        Integer yBottom = start.y;
        Integer xLeft = start.x;
        Integer yTop = start.y;
        while (!stack.empty()) {
            // Paint the visited pixel with the base color
            Point p = stack.pop();
            image.setPixel(p.x, p.y, baseColor);

            if (xRight - xLeft > area || yBottom - yTop > area) {
                // At depth 1 the size limit is waived while yBottom, an integer, is still 0, so
                // content touching the top row is followed further.
                if (!(yBottom < 0.03 && loop == 1)) {
                    return false;
                }
            }


            // Add the node to the bottom of the canvas if color is in range
            if (p.y < image.getHeight() - 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x, (p.y + 1)))) {
                    yBottom = yBottom < p.y + 1 ? p.y + 1 : yBottom;
                    stack.add(new Point(p.x, p.y + 1));
                }
            }


            // Each neighbour that is not similar to the base color widens the bounding box on its
            // side before it is pushed.
            if (p.y >= 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x, (p.y - 1)))) {
                    yTop = yTop > p.y - 1 ? p.y - 1 : yTop;
                    stack.add(new Point(p.x, p.y - 1));
                }
            }


            // Add the node to the right of the canvas if color is in range
            if (p.x < image.getWidth() - 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x + 1, p.y))) {
                    xRight = xRight < p.x + 1 ? p.x + 1 : xRight;
                    stack.add(new Point(p.x + 1, p.y));
                }
            }

            if (p.x >= 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x - 1, p.y))) {
                    xLeft = xLeft > p.x - 1 ? p.x - 1 : xLeft;
                    stack.add(new Point(p.x - 1, p.y));
                }
            }
            // check pixels near to the current
            if (p.y < image.getHeight() - 1 && p.x >= 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x - 1, p.y + 1))) {
                    yBottom = yBottom < p.y + 1 ? p.y + 1 : yBottom;
                    xLeft = xLeft > p.x - 1 ? p.x - 1 : xLeft;
                    stack.add(new Point(p.x - 1, p.y + 1));
                }
            }

            if (p.y >= 1 && p.x >= 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x - 1, p.y - 1))) {
                    yTop = yTop > p.y - 1 ? p.y - 1 : yTop;
                    xLeft = xLeft > p.x - 1 ? p.x - 1 : xLeft;
                    stack.add(new Point(p.x - 1, p.y - 1));
                }
            }

            if (p.x < image.getWidth() - 1 && p.y >= 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x + 1, p.y - 1))) {
                    xRight = xRight < p.x + 1 ? p.x + 1 : xRight;
                    yTop = yTop > p.y - 1 ? p.y - 1 : yTop;
                    stack.add(new Point(p.x + 1, p.y - 1));
                }
            }

            if (p.x >= 1 && p.y < image.getHeight() - 1) {
                if (!similarTo(baseColor, getPixelColor(image, p.x - 1, p.y + 1))) {
                    xLeft = xLeft > p.x - 1 ? p.x - 1 : xLeft;
                    yBottom = yBottom < p.y + 1 ? p.y + 1 : yBottom;
                    stack.add(new Point(p.x - 1, p.y + 1));
                }
            }
        }
        // The stack emptied before the box outgrew the limit, so the component counts as an
        // isolated speck.
        return true;
    }
}
