/*
 * Turns a chosen comic source (a folder of images, or a file ending in .pdf, .cbz or .cbr) into a
 * book folder under external storage, splitting the page work across a list of ImageCropper
 * workers. The expected call order is the constructor, which sets the worker count, then init to
 * create the workers, then optionally setProgressBar and setTextView, then execute. execute
 * prepares the book folder and extracts archives into a shared temp folder. It then gives each
 * worker a contiguous range of page indices and starts it on the AsyncTask thread pool.
 * postExecute does nothing while any worker still has processStatus set; otherwise it writes
 * icon.png from the first sorted page, removes the temp folder and leaves the screen. cancel
 * clears the worker flags and removes the partly built book folder.
 */
package comic.by.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImageCropperManager {

    /**
     * Last whole-number progress percentage sent to the bar, from 0 to 100.
     */
    public Integer percent = 0;
    public Date start;
    public Date end;

    /**
     * Static, so a single bar is shared by every instance, and setProgressBar on any instance
     * replaces it.
     */
    public static ProgressBar bar;
    public static ProgressBar mProgressBar;

    public SearchFileActivity activity;
    public Context context;
    public Boolean cutable;

    public String basePath;
    public String fileName;

    public String newDirectory;

    /**
     * Filled by init with nbThreads workers; the worker at index 0 also holds the PDF renderer
     * state and the cancel flag used by execute and cancel.
     */
    public List<ImageCropper> imageCropperList = new ArrayList<ImageCropper>();

    /**
     * Starts at 1 and is replaced by the PDF page count or by the source folder's entry count;
     * progress is measured against it.
     */
    public Integer pageCount = 1;

    /**
     * Shared extraction folder for CBZ and CBR files, emptied before each extraction and deleted
     * in postExecute.
     */
    public String tempDir = Environment.getExternalStorageDirectory().getPath() + "/temp";

    public Integer nbPagesProcessed = 0;

    private TextView nbPages;

    public Integer nbThreads = 5;

    public ImageCropperManager(SearchFileActivity activity, Context context, Boolean cutable)
    {
        this.activity = activity;
        this.context = context;
        this.cutable = cutable;

        // One core is left free when there are several: 8 cores give 7 workers, and a single core
        // gives 1.
        nbThreads = Runtime.getRuntime().availableProcessors(); // Nb de coeurs CPU
       if(nbThreads >= 2)
       {
           nbThreads = nbThreads - 1;
       }
    }

    /**
     * Must run before execute, which reads the first worker from the list.
     */
    public void init()
    {
        for(int i=0;i<nbThreads;i++)
        {
            ImageCropper imgC = new ImageCropper(this, context, cutable);
            imageCropperList.add(imgC);
        }
    }

    public void setProgressBar(ProgressBar progress)
    {
       bar = progress;
    }

    public void setTextView(TextView textView)
    {
        nbPages = textView;
    }

    /**
     * True while any worker still has processStatus set.
     */
    public boolean isImageCropperRunning()
    {
        for(ImageCropper imgC: imageCropperList)
        {
            if(imgC.processStatus == true)
            {
                return true;
            }
        }
        return false;
    }

    public void progressUpdate()
    {
        // Reads a static counter of ImageCropper, so the count covers the pages of all workers
        // together.
        nbPagesProcessed = ImageCropper.nbPagesProcessed;
        if(bar != null) {
            // Example: 7 of 20 pages gives floor(35.0) = 35 percent.
            percent = (int) Math.floor((double) nbPagesProcessed / (double) pageCount * 100.0);

            bar.setProgress(percent);
        }

        if(nbPagesProcessed != null) {
            // Expects setTextView to have been called first, since nbPages is used directly here.
            nbPages.setText(": " + nbPagesProcessed+"/"+pageCount);
        }

    }

    /**
     * Children are deleted before the folder itself because File.delete only removes empty
     * directories; a path that is not a directory is left untouched.
     */
    public void deleteFolder(String delFolderStr)
    {
        File delFolder = new File(delFolderStr);
        if(delFolder.isDirectory())
        {
            for(File file : delFolder.listFiles())
            {
                if(file.isDirectory()) {
                    deleteFolder(file.getAbsolutePath());
                }
                else {
                    file.delete();
                }

            }
            delFolder.delete();
        }
    }

    /**
     * Only the first worker gets isCancel set, while processStatus is cleared on every worker so
     * that isImageCropperRunning reports false.
     */
    public void cancel(boolean interrupt) {

        ImageCropper imgC = imageCropperList.get(0);
        imgC.isCancel = true;

        for(ImageCropper imgCL: imageCropperList)
        {
            imgCL.processStatus = false;
        }
        // Supprime le dossier en cours s'il a été crée

        deleteFolder(newDirectory);

        // Leaves the current screen through the activity's back handling.
        activity.onBackPressed();
    }


    /**
     * Acts only when no worker has processStatus set, so while pages are still being processed the
     * call returns at once.
     */
    public void postExecute()
    {
        for(ImageCropper imgC: imageCropperList)
        {
            if(imgC.processStatus == true)
            {
                return;
            }
        }

        //création icon.png
        File directory = new File(basePath);
        if (directory.exists()) {
            if (directory.listFiles().length > 0) {
                File[] files_list = directory.listFiles();
                // Files are sorted by path name, so the cover is the lexically first file:
                // page_001 comes before page_002, but page_10 comes before page_2.
                Arrays.sort(files_list);
                Bitmap firstPage = BitmapFactory.decodeFile(files_list[0].getAbsolutePath());

                // The cover is cropped and scaled by getIcon, then written as a PNG into the book
                // folder.
                createImage(basePath +"/icon.png", getIcon(firstPage));
            }
        }

        // The temp folder is removed and the screen closed even when no cover could be made.
        deleteFolder(tempDir + "/");
        activity.onBackPressed();
    }

    /**
     * Extracts every entry of the ZIP file at filePath into tempDir, keeping the entry paths.
     * Returns false as soon as an IOException occurs, leaving files already written in place.
     */
    public boolean unpackZip(String filePath)
    {
        String[] split = filePath.split("/");
        // fileName becomes the last path segment, for example "Batman.cbz" for
        // "/sdcard/Batman.cbz".
        fileName = split[split.length-1];
        filePath.replace(fileName, "");

        FileInputStream is;
        ZipInputStream zis;

        File folder = new File(tempDir +"/");

        try
        {
            String filename;
            is = new FileInputStream(filePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();

                // Entries whose resolved path leaves the temp folder, such as names containing
                // "../", are skipped.
                if (!isInsideFolder(folder, new File(folder.getAbsolutePath() + "/" + filename)))
                {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory())
                {
                    File fmd = new File(folder.getAbsolutePath() + "/" + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Parent folders are created first because a file entry may arrive without its own
                // directory entry.
                new File(folder.getAbsolutePath() + "/" + filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(folder.getAbsolutePath() + "/" + filename);

                // Copies in 1024-byte chunks until the entry's stream returns -1 at its end.
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // The trailing separator stops a sibling such as "/x/temp2/a" from matching the base
        // "/x/temp", and canonical paths resolve ".." and links before the comparison.
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Creates each level of a backslash-separated name under dir in turn, so "a\b" makes dir/a and
     * then dir/a/b.
     */
    private static void makeDirectory(File dir, String newDir)
    {
        String[] dirParts = newDir.split("\\\\");
        if (dirParts ==null)
        {
            return;
        }
        String path="";
        for (String d : dirParts)
        {
            path = path + File.separator  + d;
            new File(dir, path).mkdir();
        }

    }
    /**
     * Picks the Unicode or plain name of a directory header and creates its folders only if they
     * do not exist yet; headers that are not directories are ignored.
     */
    private static void createDirectory(FileHeader fh, File destFolder)
    {
        if (fh.isDirectory() && fh.isUnicode())
        {
            File f = new File(destFolder, fh.getFileNameW());

            if (!f.exists())
            {
                makeDirectory(destFolder, fh.getFileNameW());
            }
        }
        else if (fh.isDirectory() && !fh.isUnicode())
        {
            File f = new File(destFolder, fh.getFileNameString());

            if (!f.exists())
            {
                makeDirectory(destFolder, fh.getFileNameString());
            }
        }
    }
    /**
     * A one-part name returns the File without creating anything. A name like "x\y\p.jpg" creates
     * dir/x and dir/x/y, then the empty file dir/x/y/p.jpg.
     */
    private static File makeFile(File destinationFolder, String path) throws IOException
    {
        String[] dirParts = path.split("\\\\");
        if (dirParts ==null)
        {
            return null;
        }
        String path2="";
        File f=null;
        if(dirParts.length==1)
        {
            f = new File(destinationFolder, path);
            return f;
        }
        else if(dirParts.length>1)
        {

            for(int i=0; i<dirParts.length-1; i++)
            {
                path2 = path2 + File.separator  + dirParts[i];
                new File(destinationFolder, path2).mkdir();
            }
            path2 = path2 + File.separator  + dirParts[dirParts.length-1];
            f = new File(destinationFolder, path2);
            f.createNewFile();
            return f;

        }
        else
        {
            return null;
        }
    }
    /**
     * Returns the File as is when that name already exists under the folder, and otherwise builds
     * it through makeFile; if makeFile throws, the plain File is returned.
     */
    private static File createFile(FileHeader fh, File destinationFolder)
    {
        File f = null;
        String path, fileNameString;
        if (fh.isFileHeader() && fh.isUnicode())
        {
            fileNameString = fh.getFileNameW();
            path = fh.getFileNameW();
        }
        else
        {
            fileNameString = fh.getFileNameString();
            path = fh.getFileNameString();
        }

        f = new File(destinationFolder, fileNameString);
        if (!f.exists())
        {
            try
            {
                f = makeFile(destinationFolder, path);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return f;
    }

    /**
     * Extracts each unencrypted entry of a RAR archive into tempDir with junrar. A failure on one
     * entry is printed, and the loop moves on to the next header.
     */
    public void extractArchive(File archive)
    {
        File outputDir = new File(tempDir +"/");

        Archive arch = null;
        try
        {
            arch = new Archive(archive);
        }
        catch (RarException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // An archive that could not be opened, or that is encrypted as a whole, is not extracted,
        // and the method returns without an error.
        if(arch==null)
        {
            return;
        }

        if (arch.isEncrypted())
        {
            return;
        }

        FileHeader fh;

        while (true)
        {

            fh = arch.nextFileHeader();

            if(fh==null)
            {
                break;
            }

            if (fh.isEncrypted())
            {
                continue;
            }

            try
            {
                if (fh.isDirectory())
                {
                    String dirName = fh.isUnicode() ? fh.getFileNameW() : fh.getFileNameString();
                    // Backslashes are converted to the platform separator before the containment
                    // check, so nested names are checked as nested paths.
                    if (!isInsideFolder(outputDir, new File(outputDir, dirName.replace('\\', File.separatorChar))))
                    {
                        continue;
                    }
                    createDirectory(fh, outputDir);
                }
                else
                {
                    String entryName = (fh.isFileHeader() && fh.isUnicode()) ? fh.getFileNameW() : fh.getFileNameString();
                    if (!isInsideFolder(outputDir, new File(outputDir, entryName.replace('\\', File.separatorChar))))
                    {
                        continue;
                    }
                    File f = createFile(fh, outputDir);
                    // The entry's contents are written into the file created just above.
                    OutputStream stream = new FileOutputStream(f);
                    arch.extractFile(fh, stream);
                    stream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (RarException e)
            {
                e.printStackTrace();
            }

        }

    }

    /**
     * Extracts into tempDir, then processes either the single top-level folder the archive holds
     * or tempDir itself.
     */
    public void cbzProcess(String zipPath, String outputPath)
    {
        unpackZip(zipPath);

        File directory = new File(tempDir +"/");
        File[] files_list = directory.listFiles();
        int lengthFiles = files_list.length;

        // When all pages sit inside one folder, such as Batman/p1.jpg, tempDir lists exactly one
        // directory, and that folder becomes the page source.
        if(lengthFiles==1 && files_list[0].isDirectory())
        {
            pngJpgProcess(files_list[0]+"/", outputPath);
        }
        else
        {
            pngJpgProcess(tempDir +"/", outputPath);
        }
    }

    /**
     * Follows the same flow as cbzProcess, but for RAR archives.
     */
    public void cbrProcess(String rarPath, String outputPath)
    {
        extractArchive(new File(rarPath));

        File directory = new File(tempDir +"/");
        File[] files_list = directory.listFiles();
        int lengthFiles = files_list.length;

        if(lengthFiles==1 && files_list[0].isDirectory())
        {
            pngJpgProcess(files_list[0]+"/", outputPath);
        }
        else
        {
            pngJpgProcess(tempDir +"/", outputPath);
        }
    }

    /**
     * Crops the first page from its top-left corner to a fixed width-to-height ratio, then scales
     * it to a size derived from the screen width.
     */
    public Bitmap getIcon(Bitmap bitmapIcon)
    {
        Integer newWidthIcon = bitmapIcon.getWidth();
        Integer newHeightIcon = bitmapIcon.getHeight();
        double ratioIcon = (double) newWidthIcon / (double) newHeightIcon;
        double bookRatioIcon = 0.726027397260274;

        // Wide pages lose width and tall pages lose height: a 1000x1000 page has ratio 1, which is
        // above the target, so it is cropped to floor(1000 x 0.726...) = 726 wide.
        if(ratioIcon > bookRatioIcon)
        {
            newWidthIcon = (int) Math.floor(newHeightIcon * bookRatioIcon);
        }
        else if(ratioIcon < bookRatioIcon)
        {
            newHeightIcon = (int) Math.floor(newWidthIcon / bookRatioIcon);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        bitmapIcon = Bitmap.createBitmap(bitmapIcon, 0, 0, newWidthIcon, newHeightIcon); // Recadre
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // On a 1080-pixel-wide screen, the icon is 1080/3 - 10 = 350 wide and floor(1.4 x 1080 / 3
        // - 4) = 500 tall.
        Integer width = size.x / 3 - 10;
        Integer height = (int)Math.floor((1.4 * (double)size.x / 3) - 4);
        bitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, width, height, true); // Créé le bitmap

        return bitmapIcon;
    }

    /**
     * Builds and resets a book folder named after the source, then chooses the processing path.
     * Folders go straight to pngJpgProcess; files are matched by their last four characters to the
     * PDF, CBZ or CBR path, and any other extension starts nothing.
     */
    public void execute(String filePath)
    {
        String[] split = filePath.split("/");
        fileName = split[split.length-1];

        String externalsd = Environment.getExternalStorageDirectory().getPath();

        if(new File(filePath).isDirectory())
        {
           newDirectory = externalsd + "/ComicByBox/"+fileName;
        }
        else
        {
            // The last four characters are taken as the extension, so "/sdcard/Batman.cbz" gives
            // the folder ComicByBox/Batman; replace removes every occurrence of that text from the
            // name.
            String fileExtension = filePath.substring(filePath.length() - 4);

            newDirectory =externalsd + "/ComicByBox/"+fileName.replace(fileExtension, "");
        }

        File bookDirectory = new File(newDirectory);

        // An existing book folder is deleted and recreated, so converting the same book again
        // starts from an empty folder.
        if(!bookDirectory.exists())
        {
            bookDirectory.mkdirs();
        }
        else
        {
            deleteFolder(newDirectory);
            bookDirectory.mkdirs();
        }

        basePath = bookDirectory.getPath();

        // The cancel flag is reset on the first worker only, which is the same worker where cancel
        // sets it.
        ImageCropper imgC = imageCropperList.get(0);
        imgC.isCancel = false;

        if(new File(filePath).isDirectory())
        {
            pngJpgProcess(filePath, basePath);
        }
        else
        {
            String fileExtension = filePath.substring(filePath.length() - 4);
            if(fileExtension.equals(".pdf")) {

                try {

                  // Any page or document left on the first worker from an earlier run is closed
                  // first, and exceptions raised while closing are caught and printed.
                  try {
                      ImageCropper imgC2 = imageCropperList.get(0);
                      imgC2.currentPagePdf.close();
                  }
                  catch (Exception e)
                  {
                      System.out.println("NORMAL ERROR: Close page");
                  }

                    try {
                        ImageCropper imgC2 = imageCropperList.get(0);
                        imgC2.document.close();
                    }
                    catch (Exception e)
                    {
                        System.out.println("NORMAL ERROR: Close document");
                    }

                    ImageCropper imgC2 = imageCropperList.get(0);
                    imgC2.pageOpen = false;

                    // The first worker gets its own read-only descriptor and renderer, and
                    // pageCount is set from that renderer before pdfProcess opens the file again.
                    imgC2.pdf = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);

                    imgC2.document = new PdfRenderer(imgC2.pdf);

                    pageCount = imgC2.document.getPageCount();

                    pdfProcess(filePath, basePath);

                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }

            }
            if(fileExtension.equals(".cbz")) {

                // tempDir is deleted and recreated so that pages from an earlier archive do not
                // mix into this book.
                if(new File(tempDir).exists())
                {
                    deleteFolder(tempDir);
                    new File(tempDir).mkdirs();
                }
                else
                {
                    new File(tempDir).mkdirs();
                }

                cbzProcess(filePath, basePath);
            }

            // Extensions are compared case-sensitively, so ".CBR" matches none of the branches.
            if(fileExtension.equals(".cbr"))
            {
                if(new File(tempDir).exists())
                {
                    deleteFolder(tempDir);
                    new File(tempDir).mkdirs();
                }
                else
                {
                    new File(tempDir).mkdirs();
                }

                cbrProcess(filePath, basePath);
            }
        }
    }

    /**
     * Writes bmp as a PNG to filename; the quality value has no effect for PNG, and a write
     * failure is only printed.
     */
    public static void createImage(String filename, Bitmap bmp) {
        OutputStream output;
        try {
            output = new FileOutputStream(new File(filename));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Splits the entries of path into contiguous index ranges, one per worker, and starts each
     * worker with the arguments mode, source, output folder, first index and last index.
     */
    public void pngJpgProcess(String path, String folder) {

        // Every entry in the folder counts as a page, including subfolders and files that are not
        // images.
        pageCount = new File(path).listFiles().length;

        // When there are fewer pages than workers, workers are removed from the front of the list
        // until there is one per page; an empty folder keeps all workers.
        if(nbThreads>pageCount && pageCount>0)
        {
            Integer nbThreadsRemove =  nbThreads - pageCount;
            nbThreads = pageCount;
            for(int i=0;i<nbThreadsRemove;i++)
            {
                imageCropperList.remove(0);
            }
        }

        Integer nbThreadsT = imageCropperList.size();

        // The first worker also takes the remainder: 10 pages over 3 workers give the ranges 0-3,
        // 4-6 and 7-9, with the last index included.
        Integer resteCommun = pageCount % nbThreadsT;
        Integer nbPagesThread = ((int) Math.floor(pageCount / nbThreadsT));

        Integer cpt2=0;

        String[][]allProcessArgs = new String[nbThreadsT][5];

        for(ImageCropper imgC:imageCropperList)
        {

            allProcessArgs[cpt2][0] = "pngJpgProcess";
            allProcessArgs[cpt2][1] = path;
            allProcessArgs[cpt2][2] = folder;

            if(cpt2==0)
            {
                allProcessArgs[cpt2][3] = "0";
                allProcessArgs[cpt2][4] = Integer.toString(nbPagesThread+resteCommun-1);
            }
            else
            {
                allProcessArgs[cpt2][3] = Integer.toString(cpt2*nbPagesThread+resteCommun);
                allProcessArgs[cpt2][4] = Integer.toString((cpt2+1)*nbPagesThread+resteCommun-1);
            }

            cpt2++;
        }

        cpt2=0;
        for(ImageCropper imgC:imageCropperList)
        {
            // Each worker runs as an AsyncTask on the shared thread pool, so the ranges are
            // processed in parallel as far as the pool allows.
            imgC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, allProcessArgs[cpt2]);
            cpt2++;
        }

    }

    /**
     * Uses the same range split as pngJpgProcess over the PDF's pages, and opens its own renderer
     * here only to read the page count.
     */
    public void pdfProcess(String pdfPathF, String folder) {

        try{

            ParcelFileDescriptor pdf = ParcelFileDescriptor.open(new File(pdfPathF), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer document = new PdfRenderer(pdf);
            pageCount = document.getPageCount();

            // Removes workers so that each one has at least one page: a 3-page PDF with 7 workers
            // keeps 3.
            if(nbThreads>pageCount)
            {
                Integer nbThreadsRemove =  nbThreads - pageCount;
                nbThreads = pageCount;
                for(int i=0;i<nbThreadsRemove;i++)
                {
                    imageCropperList.remove(0);
                }
            }

            Integer nbThreadsT = imageCropperList.size();

            Integer resteCommun = pageCount % nbThreadsT;
            Integer nbPagesThread = ((int) Math.floor(pageCount / nbThreadsT));

            Integer cpt2=0;

            String[][]allProcessArgs = new String[nbThreadsT][5];

            for(ImageCropper imgC:imageCropperList)
            {

                allProcessArgs[cpt2][0] = "pdfProcess";
                allProcessArgs[cpt2][1] = pdfPathF;
                allProcessArgs[cpt2][2] = folder;

                if(cpt2==0)
                {
                    allProcessArgs[cpt2][3] = "0";
                    allProcessArgs[cpt2][4] = Integer.toString(nbPagesThread+resteCommun-1);
                }
                else
                {
                    allProcessArgs[cpt2][3] = Integer.toString(cpt2*nbPagesThread+resteCommun);
                    allProcessArgs[cpt2][4] = Integer.toString((cpt2+1)*nbPagesThread+resteCommun-1);
                }

                cpt2++;
            }

            cpt2=0;
            for(ImageCropper imgC:imageCropperList)
            {
                imgC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, allProcessArgs[cpt2]);
                cpt2++;
            }

        }
        catch(IOException e)
        {
            // If the file cannot be opened, the error is printed and no worker is started.
            e.printStackTrace();
        }

    }

}
