/*
 * Shows the comic library: each subfolder of ComicByBox on external storage that holds an icon.png
 * becomes a book in a grid. onCreate applies the saved language before inflating the layout.
 * onResume either relaunches the activity after the options screen changed the language, or checks
 * storage permissions and fills the library. Tapping a book opens a read, rename or delete dialog,
 * and reading goes through loadRead, which picks a reader from the MODE_READ preference. The
 * search menu item swaps the action buttons for a search bar that re-filters displayLibrary on
 * every keystroke.
 */
package comic.by.box;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private Context context;
    /**
     * Holds the CURRENT_FILE preferences. The read button writes the folder path there, and the
     * lastRead button later reads it back.
     */
    SharedPreferences sharedPref;

    /**
     * Inflates the menu and tints both the search and options icons white. Returning true makes
     * the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        MenuItem optionItem = menu.findItem(R.id.options);

        if(searchItem != null){
            tintMenuIcon(this, searchItem, android.R.color.white);
        }

        if(optionItem != null){
            tintMenuIcon(this, optionItem, android.R.color.white);
        }

        return true;
    }

    /**
     * Wraps the icon through DrawableCompat so the tint also applies on older API levels. The
     * color argument is a resource id, resolved through the context's resources, not a color
     * value.
     */
    public static void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        Drawable normalDrawable = item.getIcon();
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, context.getResources().getColor(color));

        item.setIcon(wrapDrawable);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.options){

            Intent intent = new Intent(this, OptionActivity.class);
            startActivity(intent);

        }else if(id == R.id.search){
            final LinearLayout actionButtonLayout = (LinearLayout) findViewById(R.id.actionButtonLayout);
            final LinearLayout searchBarLayout = (LinearLayout) findViewById(R.id.searchBarLayout);
            final EditText searchBar = (EditText) findViewById(R.id.searchBar);

            View focusElem = getCurrentFocus();

            // The visibility of the action buttons is the toggle state. When they are visible,
            // search is closed, so this branch opens it.
            if(actionButtonLayout.getVisibility() == View.VISIBLE){

                // The accent tint marks search as active until the icon is tapped again.
                tintMenuIcon(this, item, R.color.colorAccent);
                actionButtonLayout.setVisibility(View.GONE);
                searchBarLayout.setVisibility(View.VISIBLE);

                // Each text change passes the whole current query to displayLibrary, so the grid
                // is rebuilt on every keystroke.
                searchBar.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        displayLibrary(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // A synthetic down/up touch pair at (0,0) gives the search bar focus as if the
                // user had tapped it.
                searchBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                searchBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

            }else{

                // Closing search restores the white icon and hides the bar. Clearing the text
                // fires onTextChanged with "", and since every name contains "", the full library
                // is shown again.
                tintMenuIcon(this, item, R.color.colorWhite);
                actionButtonLayout.setVisibility(View.VISIBLE);
                searchBarLayout.setVisibility(View.GONE);
                searchBar.setText("");

                // The window token comes from the focused view, so the keyboard is only hidden
                // when some view has focus.
                if (focusElem != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusElem.getWindowToken(), 0);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a reader for the folder path, passed as the FILE_PATH extra. A stored "slide" opens
     * ReadActivity2, any other stored value opens ReadActivity, and "undefined" shows a chooser
     * dialog instead. In the dialog, "one time" starts the chosen reader without saving. "Always"
     * also stores "slide" or "scroll", so the dialog is skipped on later calls.
     */
    public void loadRead(final String currentFile){
        SharedPreferences sharedPref = getSharedPreferences("MODE_READ", Context.MODE_PRIVATE);

        String mode = sharedPref.getString("MODE_READ", "undefined");

        if(mode.equals("undefined")){
            final Dialog dialogReadModeChoice = new Dialog(this);
            dialogReadModeChoice.setContentView(R.layout.choice_read_mode);
            dialogReadModeChoice.show();

            final RadioButton rbScroll = (RadioButton) dialogReadModeChoice.findViewById(R.id.scrollRadioButton);
            final RadioButton rbSlide = (RadioButton) dialogReadModeChoice.findViewById(R.id.slideRadioButton);

            Button buttonOnetime = (Button) dialogReadModeChoice.findViewById(R.id.oneTime);

            buttonOnetime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialogReadModeChoice.dismiss();

                    Intent intent;

                    // Anything other than the slide button being checked falls back to the scroll
                    // reader.
                    if(rbSlide.isChecked()){

                        intent = new Intent(MainActivity.this, ReadActivity2.class);
                    }else{

                        intent = new Intent(MainActivity.this, ReadActivity.class);
                    }

                    intent.putExtra("FILE_PATH", currentFile);

                    startActivity(intent);
                }
            });

            Button buttonAlways = (Button) dialogReadModeChoice.findViewById(R.id.always);

            buttonAlways.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialogReadModeChoice.dismiss();

                    boolean isSlide = rbSlide.isChecked();
                    Intent intent;
                    SharedPreferences sharedPref = getSharedPreferences("MODE_READ", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    if(isSlide){

                        intent = new Intent(MainActivity.this, ReadActivity2.class);
                        editor.putString("MODE_READ", "slide");

                    }else{

                        intent = new Intent(MainActivity.this, ReadActivity.class);
                        editor.putString("MODE_READ", "scroll");
                    }

                    // commit writes the choice synchronously, so it is stored before the reader
                    // starts.
                    editor.commit();

                    intent.putExtra("FILE_PATH", currentFile);

                    startActivity(intent);
                }
            });
        }else{

            // A stored "scroll", or any value other than "slide", lands in the else branch.
            if(mode.equals("slide")){

                Intent intent = new Intent(MainActivity.this, ReadActivity2.class);
                intent.putExtra("FILE_PATH", currentFile);
                startActivity(intent);

            }else{

                Intent intent = new Intent(MainActivity.this, ReadActivity.class);
                intent.putExtra("FILE_PATH", currentFile);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved LANGUE wins. Without it, French is used only if the system language is "fr",
        // and everything else falls back to English: a system language of "de" gives "en".
        SharedPreferences sharedPreferences = getSharedPreferences("LANGUE", Context.MODE_PRIVATE);
        String systemLang = Locale.getDefault().getLanguage();
        String langue = sharedPreferences.getString("LANGUE", systemLang.equals("fr") ? systemLang : "en");

        Locale locale = new Locale(langue);
        Locale.setDefault(locale);
        Configuration config = new Configuration();

        config.locale = locale;
        // The locale is pushed into the resources before setTitle and setContentView, so the title
        // and inflated strings come out in the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setTitle(R.string.library);

        setContentView(R.layout.activity_main);

        context = this.getBaseContext();

        final LinearLayout lastRead = (LinearLayout) findViewById(R.id.lastRead);
        final LinearLayout openDir = (LinearLayout) findViewById(R.id.openDir);

        lastRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // "NO_PATH" means nothing has been read yet. The exists check also skips a folder
                // that was renamed or deleted since it was last opened.
                sharedPref = getSharedPreferences("CURRENT_FILE", Context.MODE_PRIVATE);
                String currentFile = sharedPref.getString("CURRENT_FILE", "NO_PATH");

                File temp = new File(currentFile);

                if(!currentFile.equals("NO_PATH") && temp.exists()){
                    loadRead(currentFile);
                }
            }
        });

        openDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SearchFileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("LANGUE", Context.MODE_PRIVATE);
        // This flag is set by OptionActivity after a language change.
        Boolean needRestart = sharedPreferences.getBoolean("MainActivityNeedRestart", false);

        if(needRestart){

            // The flag is cleared before relaunching; otherwise the new instance would see it and
            // restart again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("MainActivityNeedRestart", false);
            editor.commit();

            // Finishing and restarting the same class runs onCreate again, which reapplies the
            // stored locale to every string.
            Intent intent = new Intent(MainActivity.this, this.getClass());
            MainActivity.this.finish();
            startActivity(intent);

        }else{

            LinearLayout dirLoadedLayout = (LinearLayout) findViewById(R.id.dirLoaded);
            LinearLayout openDirLayout = (LinearLayout) findViewById(R.id.openDir);

            // While the static image cropper of SearchFileActivity is running, the dirLoaded entry
            // replaces openDir, and tapping it returns to SearchFileActivity.
            if(SearchFileActivity.imageCropperManager != null && SearchFileActivity.imageCropperManager.isImageCropperRunning()){

                dirLoadedLayout.setVisibility(View.VISIBLE);
                openDirLayout.setVisibility(View.GONE);

                dirLoadedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(MainActivity.this, SearchFileActivity.class);
                        startActivity(intent);
                    }
                });

            }else{

                dirLoadedLayout.setVisibility(View.GONE);
                openDirLayout.setVisibility(View.VISIBLE);
            }

            // The library is only listed when both read and write storage are granted. Otherwise a
            // request is made with code 1, which onRequestPermissionsResult handles.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                displayLibrary(null);

            } else {

                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
        }
    }

    /**
     * A null nameSearch lists every book; otherwise it keeps books whose display name contains the
     * query, ignoring case. A first pass counts the matches to size the books array, and a second
     * pass fills it in sorted order. The folder is created when missing, so a first launch shows
     * an empty library.
     */
    public void displayLibrary(String nameSearch){
        String rootDir = Environment.getExternalStorageDirectory().getPath();

        File folder = new File(rootDir+"/ComicByBox");

        if(!folder.exists()){
            folder.mkdirs();
        }

        final GridView gridLibrary = (GridView) findViewById(R.id.gridLibrary);

        final File[] files = folder.listFiles();
        Integer countDir = 0;

        for(File file : files){
            String[] parts = file.getPath().split("/");
            String dirName = parts[parts.length-1].toLowerCase();
            // The display name is the folder name in lower case with its first letter raised: "ONE
            // PIECE" becomes "One piece".
            dirName = dirName.substring(0, 1).toUpperCase()+dirName.substring(1);

            // This test must stay identical to the one in the second loop. The count here sizes
            // the array that the second loop fills by index.
            if(file.isDirectory() && (new File(file.getAbsolutePath()+"/icon.png").exists()) && (nameSearch == null || dirName.toUpperCase().contains(nameSearch.toUpperCase()))){
                countDir = countDir + 1;
            }
        }

        final Book[] books = new Book[countDir];

        // Sorting by lower-cased name puts the grid in alphabetical order regardless of case.
        // Counting happened before the sort because it does not depend on order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });

        Integer i = 0;

        for(File file : files){

            String[] parts = file.getPath().split("/");
            String dirName = parts[parts.length-1].toLowerCase();
            dirName = dirName.substring(0, 1).toUpperCase()+dirName.substring(1);

            if(file.isDirectory() && (new File(file.getAbsolutePath()+"/icon.png").exists()) && (nameSearch == null || dirName.toUpperCase().contains(nameSearch.toUpperCase()))){

                // Names over 19 characters become their first 8 characters, then "...", then their
                // last 8: a 25-character name becomes 8 + 3 + 8 = 19 characters. This happens
                // after the filter, so the search still matched the full name.
                if(dirName.length() > 19){

                    dirName = dirName.substring(0, 8)+"..."+dirName.substring(dirName.length()-8);
                }

                // A book keeps the icon path, the shortened display name and the folder's absolute
                // path, which the dialog actions work on.
                books[i] = new Book(file.getAbsolutePath()+"/icon.png", dirName, file.getAbsolutePath());

                ++i;
            }
        }

        gridLibrary.setAdapter(new GridAdapter(this, books));

        final LinearLayout emptyLibLayout = (LinearLayout) findViewById(R.id.emptyLibLayout);
        final LinearLayout libScrollViewLayout = (LinearLayout) findViewById(R.id.libScrollViewLayout);

        // The empty-library view depends on whether the folder has any entries at all, not on the
        // match count. A search with no hits therefore still shows the grid, just with no items.
        if(files.length == 0){

            emptyLibLayout.setVisibility(View.VISIBLE);
            libScrollViewLayout.setVisibility(View.GONE);

        }else{

            libScrollViewLayout.setVisibility(View.VISIBLE);
            emptyLibLayout.setVisibility(View.GONE);

            gridLibrary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // The click position indexes books directly, because the adapter was built
                    // from the same array in the same order.
                    final Book book = books[i];

                    final Dialog dialogChoice = new Dialog(MainActivity.this);
                    dialogChoice.setContentView(R.layout.choice_dialog);
                    dialogChoice.show();

                    // The current window attributes are copied and only the width is changed to
                    // MATCH_PARENT. They are applied once the dialog is shown.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialogChoice.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                    dialogChoice.show();

                    dialogChoice.getWindow().setAttributes(lp);

                    Button buttonRead = (Button) dialogChoice.findViewById(R.id.readButton);

                    buttonRead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialogChoice.dismiss();

                            // Saving the folder as CURRENT_FILE before reading is what lets the
                            // lastRead button reopen it later.
                            sharedPref = getSharedPreferences("CURRENT_FILE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("CURRENT_FILE", book.dir);
                            editor.commit();

                            String currentFile = book.dir;

                            loadRead(currentFile);
                        }
                    });

                    Button buttonRename = (Button) dialogChoice.findViewById(R.id.renameButton);

                    buttonRename.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogChoice.dismiss();

                            final Dialog dialogRename = new Dialog(MainActivity.this);
                            dialogRename.setContentView(R.layout.rename_folder);
                            dialogRename.show();

                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialogRename.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                            dialogRename.show();

                            dialogRename.getWindow().setAttributes(lp);

                            Button b = (Button) dialogRename.findViewById(R.id.cancelButton);

                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogRename.dismiss();
                                }
                            });

                            Button ok = (Button) dialogRename.findViewById(R.id.okButton);

                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogRename.dismiss();
                                    EditText editText = (EditText) dialogRename.findViewById(R.id.renameEditText);

                                    // The folder is listed again at click time. An entry whose
                                    // exact, case-sensitive name equals the new text blocks the
                                    // rename and shows the impossible_op dialog.
                                    File[] files = new File(rootDir+"/ComicByBox").listFiles();

                                    Boolean alreadyExist = false;

                                    for(File file : files){

                                        String[] parts = file.getPath().split("/");
                                        String dirName = parts[parts.length-1];

                                        if(editText.getText().toString().equals(dirName)){

                                            alreadyExist = true;

                                            final Dialog dialogImpossibleOp = new Dialog(MainActivity.this);
                                            dialogImpossibleOp.setContentView(R.layout.impossible_op);
                                            dialogImpossibleOp.show();

                                            Button ok = (Button) dialogImpossibleOp.findViewById(R.id.okImpossibleOp);

                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialogImpossibleOp.dismiss();
                                                }
                                            });
                                        }
                                    }

                                    // A duplicate or an empty name only logs a message, and the
                                    // folder is left untouched.
                                    if(alreadyExist || editText.getText().toString().equals("") || editText.getText() == null){

                                        System.out.println("impossible de prendre ce nom");

                                    }else{

                                        // The parent prefix is found by trimming the old name's
                                        // length off the end of book.dir: "/x/ComicByBox/old"
                                        // renamed to "new" gives "/x/ComicByBox/new".
                                        String[] parts = book.dir.split("/");
                                        String name = parts[parts.length-1];
                                        // only the last path segment is replaced
                                        File newFolder = new File(book.dir.substring(0, book.dir.length() - name.length()) + editText.getText());
                                        File oldFolder = new File(book.dir);
                                        oldFolder.renameTo(newFolder);

                                        // Refreshing with null lists every book, without the
                                        // search filter.
                                        displayLibrary(null);
                                    }
                                }
                            });
                        }
                    });

                    Button buttonDelete = (Button) dialogChoice.findViewById(R.id.deleteButton);

                    buttonDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialogChoice.dismiss();

                            String folderToDelete = book.dir;

                            // The folder is removed recursively, and the grid is then rebuilt so
                            // the deleted book disappears.
                            deleteFolder(folderToDelete);

                            displayLibrary(null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only the first result of request code 1 is checked. A denial closes the activity, since the
     * library cannot be listed without storage access.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        if ((requestCode == 1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            displayLibrary(null);

        } else {

            finish();
        }
    }

    /**
     * Deletes depth first: the contents go before the directory itself, because File.delete fails
     * on a non-empty directory. A path that is not a directory is left as is.
     */
    public void deleteFolder(String dir){

        File file = new File(dir);

        if(file.isDirectory()){

            for(File f : file.listFiles()){

                if(f.isDirectory())
                    deleteFolder(f.getAbsolutePath());
                else
                    f.delete();
            }

            file.delete();
        }
    }

}
