/*
 * Lets the user browse storage for comic files and start processing one. ListDir fills a vertical
 * list, starting from a virtual root named all that offers a phone-storage and an other-storage
 * entry, and shows folders plus files ending in .cbr, .cbz, .pdf, .png or .jpg. Tapping a folder
 * descends into it; tapping a file opens a dialog whose two buttons each swap the list for a
 * progress view and run a new ImageCropperManager on the file or, for images, on its folder. The
 * manager lives in a static field, so a recreated activity reattaches its progress widgets instead
 * of listing files, and onBackPressed walks up one folder at a time to the virtual root.
 */
package comic.by.box;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class SearchFileActivity extends AppCompatActivity {
    /**
     * Static so a new instance of the activity can find a still-running manager and hand it fresh
     * progress widgets.
     */
    public static ProgressBar mProgressBar;
    public static ImageCropperManager imageCropperManager;
    private TextView nbPages;
    /**
     * Folder shown by the last ListDir call, or the pseudo-path all at the virtual root;
     * onBackPressed decides where to go from it.
     */
    public File currentDir;
    /**
     * Phone storage root; listed when the phone entry is opened and stripped from the names shown
     * there.
     */
    public File rootDir = Environment.getExternalStorageDirectory();
    /**
     * Labels from string resources that double as pseudo-paths: ListDir and onBackPressed
     * recognise these entries by comparing paths against these texts.
     */
    public String phoneDir;
    public String otherDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        otherDir = getString(R.string.other_dir);
        phoneDir = getString(R.string.phone_dir);
        currentDir = rootDir;

        setTitle(R.string.open_file);
        setContentView(R.layout.activity_search_file);

        // Reached when the activity is recreated during processing: the list is hidden and the
        // progress bar, page counter and title are restored from the manager's current values.
        if(imageCropperManager != null && imageCropperManager.isImageCropperRunning()){
            final LinearLayout listFilesLayout = (LinearLayout) findViewById(R.id.listFilesLayout);
            listFilesLayout.setVisibility(View.GONE);
            LinearLayout process = (LinearLayout) findViewById(R.id.progressLayout);
            TextView title = (TextView) findViewById(R.id.title);
            process.setVisibility(View.VISIBLE);

            mProgressBar = (ProgressBar) findViewById(R.id.pBAsync);
            nbPages = (TextView) findViewById(R.id.nbPages);
            imageCropperManager.setProgressBar(mProgressBar);
            imageCropperManager.setTextView(nbPages);
            // Points the manager at this instance, since the one that started it may no longer be
            // shown.
            imageCropperManager.activity = this;
            mProgressBar.setProgress(imageCropperManager.percent.intValue());
            nbPages.setText(": " + imageCropperManager.nbPagesProcessed + "/" + imageCropperManager.pageCount);
            title.setText(imageCropperManager.fileName);

            Button cancel = (Button) findViewById(R.id.cancelProcess);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Calls cancel(true) on the shared manager; the dialog handlers wire the same
                    // button the same way when they start a run.
                    imageCropperManager.cancel(true);
                }
            });
        }
        else
            ListDir(new File("all"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restart flag kept in the LANGUE preferences; it is cleared with commit before
        // restarting, so the new instance does not restart again.
        SharedPreferences prefsRestartActivity = getSharedPreferences("LANGUE", Context.MODE_PRIVATE);
        Boolean needRestart = prefsRestartActivity.getBoolean("SearchFileActivityNeedRestart", false);

        if(needRestart) {
            SharedPreferences.Editor editor = prefsRestartActivity.edit();
            editor.putBoolean("SearchFileActivityNeedRestart", false);
            editor.commit();
            // finish followed by startActivity of the same class replaces this instance with a new
            // one whose onCreate runs again.
            Intent intent = new Intent(this, getClass());
            finish();
            startActivity(intent);
        }
        else if(imageCropperManager != null && imageCropperManager.isImageCropperRunning()){
            // While processing, only the page counter text is refreshed on return.
            nbPages.setText(": " + imageCropperManager.nbPagesProcessed + "/" + imageCropperManager.pageCount);
        }
        else{
            LinearLayout process = (LinearLayout) findViewById(R.id.progressLayout);
            // Progress view still showing with no running manager: onBackPressed then sees the
            // visible progress view and falls through to the default back action.
            if(process.getVisibility() == View.VISIBLE){
                onBackPressed();
            }
        }
    }

    public void ListDir(File f) {
        // directory whose path is stripped from the displayed entry names
        File parentDir = f;
        // Recorded first, so onBackPressed sees the folder even when its listing turns out empty.
        currentDir = f;
        ScrollView gridview = (ScrollView) findViewById(R.id.listFiles);
        // Scrolls back to the top and removes every old row before the new listing is built.
        gridview.fullScroll(ScrollView.FOCUS_UP);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.listFilesLayout);
        linearLayout.removeViews(0,linearLayout.getChildCount());
        File[] files;

        // The pseudo-path all builds two entries from the phoneDir and otherDir labels instead of
        // reading a directory.
        if(f.getPath().equals("all")) {
            files = new File[2];
            files[0] = new File(phoneDir);
            files[1] = new File(otherDir);
        }
        else if(f.getPath().equals(phoneDir)) {
            // Phone entry: lists the external storage root and strips rootDir from names, so with
            // rootDir /storage/emulated/0 the folder /storage/emulated/0/Comics shows as Comics.
            parentDir = rootDir;
            files = ((new File(rootDir.getPath())).listFiles());
        }
        else if(f.getPath().equals(otherDir))
            files = ((new File("/storage")).listFiles());
        else
            files = f.listFiles();
        // For the other entry the folders come from /storage, while the prefix stripped from their
        // names is otherDir's own text.
        final String[] ext = {".cbr"};
        Comparator c = new Comparator() {
            @Override
            public int compare(Object u1, Object u2) {
                File f1 = (File) u1;
                File f2 = (File) u2;
                // Directories first, then File.compareTo orders by path text, which is
                // case-sensitive on Android, so Zeta sorts before alpha.
                if (f1.isDirectory() && !f2.isDirectory()) {
                    // Directory before non-directory
                    return -1;
                } else if (!f1.isDirectory() && f2.isDirectory()) {
                    // Non-directory after directory
                    return 1;
                } else {
                    // Alphabetic order otherwise
                    return f1.compareTo(f2);
                }
            }
        };
        // les trier
        if (files != null) {
            // A null listing, which listFiles gives for a path that is not a readable directory,
            // skips this block and leaves the list empty.
            Arrays.sort(files, c);
            for (final File file : files) {
                // Last four characters of the path: a.cbz gives .cbz, while book.jpeg gives jpeg
                // and matches none of the kept extensions.
                final String typeFormat = file.getPath().substring(file.getPath().length()-4);
                if((file.getPath().equals(otherDir)) ||
                        (file.getPath().equals(phoneDir)) ||
                        (file.isDirectory()) ||
                        (typeFormat.equals(ext[0])) ||
                        (typeFormat.equals(".pdf") || typeFormat.equals(".png") || typeFormat.equals(".jpg") || typeFormat.equals(".cbz"))){
                    LinearLayout ll = new LinearLayout(this);
                    ImageView iv = new ImageView(this);
                    int idDrawable;
                    int idColor;
                    // Folders and the two pseudo-entries get a grey folder icon; kept files a dark
                    // red book icon.
                    if(file.getPath().equals(otherDir) ||
                            file.getPath().equals(phoneDir) ||
                            (file.isDirectory())){
                        idColor = android.R.color.darker_gray;
                        idDrawable = R.mipmap.ic_folder_black_24dp;
                    }
                    else {
                        idColor = android.R.color.holo_red_dark;
                        idDrawable = R.mipmap.ic_library_books_black_24dp;
                    }

                    Drawable lock = ContextCompat.getDrawable(this, idDrawable);
                    // wrap plus mutate confine the tint to this icon, leaving the shared drawable
                    // state that other rows load from the same resource unchanged.
                    lock = DrawableCompat.wrap(lock);
                    DrawableCompat.setTint(lock.mutate(), ContextCompat.getColor(this, idColor));
                    iv.setImageDrawable(lock);
                    ll.addView(iv);

                    final TextView tv = new TextView(this);
                    // Entry text is the path with parentDir plus a slash removed; at the virtual
                    // root that prefix is all/.
                    tv.setText(file.getPath().replace(parentDir.getPath()+"/", ""));

                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                    ll.addView(tv);
                    linearLayout.addView(ll);

                    // Read only after addView, because a view receives its
                    // LinearLayout.LayoutParams when added to its parent and getLayoutParams
                    // returns null before that.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    params.setMargins(0, 0, 20, 0);
                    tv.setLayoutParams(params);
                    params = (LinearLayout.LayoutParams) ll.getLayoutParams();
                    params.setMargins(0, 15, 0, 15);
                    ll.setGravity(Gravity.CENTER_VERTICAL);
                    ll.setLayoutParams(params);

                    // Base context handed to each manager together with this activity.
                    final Context mContext = getBaseContext();
                    // Progress widgets live in the activity layout, not in the row; they are
                    // looked up for each row and captured by the click handlers.
                    mProgressBar = (ProgressBar) findViewById(R.id.pBAsync);
                    nbPages = (TextView) findViewById(R.id.nbPages);
                    final LinearLayout dirLayout = (LinearLayout) findViewById(R.id.dirLayout);
                    final LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

                    ll.setBackground(getResources().getDrawable(R.drawable.list_item));
                    final TextView title = (TextView) findViewById(R.id.title);


                    // Folders and pseudo-entries descend with ListDir; files open the choice
                    // dialog.
                    ll.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            if((file.getPath().equals(otherDir)) ||
                                    (file.getPath().equals(phoneDir)) ||
                                    (file.isDirectory())){
                                ListDir(file);
                            }else {
                                final Dialog dialogChoice = new Dialog(SearchFileActivity.this);
                                dialogChoice.setContentView(R.layout.choice_gen_read);

                                dialogChoice.show();

                                // Copies the dialog window's attributes and widens it to full
                                // width; the change is applied after show.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(dialogChoice.getWindow().getAttributes());
                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                dialogChoice.show();
                                dialogChoice.getWindow().setAttributes(lp);

                                Button generate = (Button) dialogChoice.findViewById(R.id.generateCropImage);
                                // The work is placed in an onDismiss listener registered just
                                // before dismiss, so the dialog is closed before the list is
                                // cleared and the manager is created.
                                generate.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dirLayout.setVisibility(View.GONE);
                                        progressLayout.setVisibility(View.VISIBLE);
                                        dialogChoice.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                linearLayout.removeViews(0,linearLayout.getChildCount());
                                                // A new manager for every run, stored in the static
                                                // field so a recreated activity can find it; init
                                                // and the widget setters run before execute.
                                                imageCropperManager = new ImageCropperManager(SearchFileActivity.this, mContext, true);
                                                imageCropperManager.init();
                                                imageCropperManager.setProgressBar(mProgressBar);
                                                imageCropperManager.setTextView(nbPages);
                                                String[] path = new String[1];
                                                // For .png or .jpg the folder is processed:
                                                // /sdcard/Comics/Vol1/page01.png gives path
                                                // /sdcard/Comics/Vol1/ and title Vol1. An archive or
                                                // PDF is processed itself, titled by its name
                                                // without extension, so Hero.cbz gives Hero.
                                                if(typeFormat.equals(".png") || typeFormat.equals(".jpg"))
                                                    path[0] = "";
                                                else
                                                    path[0] = file.getPath();
                                                String cheminTab[] = file.getPath().split("/");
                                                String modifiedString = cheminTab[cheminTab.length - 1];
                                                title.setText(modifiedString.replace(typeFormat,""));
                                                if(typeFormat.equals(".png") || typeFormat.equals(".jpg")) {
                                                    title.setText(cheminTab[cheminTab.length - 2]);
                                                    // replace removes the file name from the path,
                                                    // leaving the folder with its trailing slash.
                                                    path[0] = file.getPath().replace(modifiedString,"");
                                                }

                                                imageCropperManager.execute(path[0]);

                                                // Rewires the cancel button to the manager just
                                                // created.
                                                Button cancel = (Button) findViewById(R.id.cancelProcess);
                                                cancel.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        imageCropperManager.cancel(true);
                                                    }
                                                });
                                            }
                                        });
                                        dialogChoice.dismiss();
                                    }
                                });

                                Button read = (Button) dialogChoice.findViewById(R.id.readModeNormal);
                                read.setOnClickListener(new View.OnClickListener() {
                                    // Same steps as the generate handler; only the third
                                    // constructor argument differs, false instead of true.
                                    public void onClick(View v) {
                                        dirLayout.setVisibility(View.GONE);
                                        progressLayout.setVisibility(View.VISIBLE);
                                        dialogChoice.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                linearLayout.removeViews(0,linearLayout.getChildCount());
                                                imageCropperManager = new ImageCropperManager(SearchFileActivity.this, mContext, false);
                                                imageCropperManager.init();
                                                imageCropperManager.setProgressBar(mProgressBar);
                                                imageCropperManager.setTextView(nbPages);
                                                // Stays empty for images until the folder path is
                                                // set below; for other files it becomes the file
                                                // path.
                                                String path = "";
                                                if(!typeFormat.equals(".png") && !typeFormat.equals(".jpg"))
                                                    path = file.getPath();
                                                String cheminTab[] = file.getPath().split("/");
                                                String modifiedString = cheminTab[cheminTab.length - 1];
                                                title.setText(modifiedString.replace(typeFormat,""));
                                                if(typeFormat.equals(".png") || typeFormat.equals(".jpg")) {
                                                    title.setText(cheminTab[cheminTab.length - 2]);
                                                    path = file.getPath().replace(modifiedString,"");
                                                }
                                                imageCropperManager.execute(path);

                                                Button cancel = (Button) findViewById(R.id.cancelProcess);
                                                cancel.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        imageCropperManager.cancel(true);
                                                    }
                                                });
                                            }
                                        });
                                        dialogChoice.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Folder navigation applies only while the file list is showing and the virtual root is
        // not reached; otherwise the default back action runs, which is what happens from the
        // progress view.
        LinearLayout process = (LinearLayout) findViewById(R.id.progressLayout);
        if(process.getVisibility() == View.GONE && !currentDir.getPath().equals("all")) {
            // The phone root, the other-storage entry, /storage and rootDir all lead back to the
            // virtual root.
            if(currentDir.getPath().equals(phoneDir) || currentDir.getPath().equals(otherDir) || currentDir.getPath().equals("/storage") || currentDir.getPath().equals(rootDir.getPath()))
                ListDir(new File("all"));
            else {
                // Parent path built by joining every segment but the last with slashes:
                // /storage/emulated/0/Comics/Vol1 splits into an empty first segment plus five
                // names, and the loop rebuilds /storage/emulated/0/Comics, the empty first segment
                // restoring the leading slash.
                String[] cheminTab = currentDir.getPath().split("/");
                String directory = "";
                for (int i = 0; i < cheminTab.length - 1; i++)
                    directory = i != cheminTab.length - 2 ? directory + cheminTab[i] + "/" : directory + cheminTab[i];
                ListDir(new File(directory));
            }
        }
        else
            super.onBackPressed();
    }
}
