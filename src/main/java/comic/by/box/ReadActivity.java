/*
 * Shows the cropped page images of one comic folder as a vertically scrolling list. onCreate reads
 * the folder path from the FILE_PATH extra, keeps the files whose names contain croppedimage and
 * sorts them by their numeric parts. It then calls displayImages, which measures the pages and
 * installs the list adapter. The folder's last path segment names a SharedPreferences file whose
 * position entry picks the row the list opens on.
 */
package comic.by.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ReadActivity extends AppCompatActivity{

    Point size;
    ListView scrollViewImages;
    /**
     * Last segment of the FILE_PATH extra, used as the SharedPreferences file name so each comic
     * folder keeps its own saved position.
     */
    String fileName;
    String filePath;
    SharedPreferences sharedPref;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_read);

        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        System.out.println(size.x);
        System.out.println(size.y);

        List<String> list = new ArrayList<>();
        filePath = getIntent().getStringExtra("FILE_PATH");
        File directory = new File(filePath);
        String[] cheminTab = filePath.split("/");
        fileName = cheminTab[cheminTab.length-1];

        for (File file : directory.listFiles()) {
            if(file.getName().contains("croppedimage"))
                list.add(file.getName());
        }
        String[] aImages = list.toArray(new String[0]);

        //tri des fichiers
        Arrays.sort(aImages, new Comparator<String>() {
            // Strips croppedimage_, .png and one trailing underscore, then compares the
            // underscore-separated numbers one by one, so croppedimage_2_10.png follows
            // croppedimage_2_9.png (10 > 9), where plain text order would put it first.
            // Integer.parseInt throws NumberFormatException if a remaining token is not a number.
            public int compare(String img1, String img2) {
                img1 = img1.replace("croppedimage_","").replace(".png","");
                if(img1.substring(img1.length()-1).equals("_"))
                    img1 = img1.substring(0,img1.length() - 1);
                img2 = img2.replace("croppedimage_","").replace(".png","");
                if(img2.substring(img2.length()-1).equals("_"))
                    img2 = img2.substring(0,img2.length() - 1);
                String tabImg1[] = img1.split("_");
                String tabImg2[] = img2.split("_");
                // res is the answer when every shared token matches: -1 when the first name has
                // fewer tokens, so 3_ (tokens [3]) sorts before 3_1 (tokens [3, 1]).
                Integer res = 1;
                Integer lengthMin = tabImg2.length;
                if(tabImg1.length < tabImg2.length) {
                    res = -1;
                    lengthMin = tabImg1.length;
                }
                for(Integer i = 0; i < lengthMin; i++){
                    if(Integer.parseInt(tabImg1[i]) == Integer.parseInt(tabImg2[i]))
                        continue;
                    else {
                        if(Integer.parseInt(tabImg1[i]) < Integer.parseInt(tabImg2[i]))
                            return -1;
                        else
                            return 1;
                    }
                }
                return res;
            }
        });

        scrollViewImages = (ListView) findViewById(R.id.scrollViewImages);
        // Opened before displayImages because the adapter receives this preferences object.
        sharedPref = this.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        int currentViewItem = sharedPref.getInt("position",0);

        displayImages(directory.getPath(), aImages);

        // Applied after displayImages has set the adapter, so the saved row indexes the sorted
        // list; with nothing saved the list starts at row 0.
        scrollViewImages.setSelection(currentViewItem);
    }

    //method that display and process image list
    private void displayImages(String filePath, String[] aImages) {
        List<Image> mImages = new ArrayList<>();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels, so measuring every page stays cheap.
        options.inJustDecodeBounds = true;

        Integer longestWidth = 0;
        //get image dimension & widest width

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String imgLocation;
        for (String aImage : aImages) {
            imgLocation = filePath+"/"+aImage;
            BitmapFactory.decodeFile(filePath+"/"+aImage, options);
            if (longestWidth < options.outWidth) {
                longestWidth = options.outWidth;
            }
            mImages.add(new Image(imgLocation));
        }

        //resize images
        double dps = 8.4 * metrics.xdpi; //image width
        // Scale from the widest page to 8.4 times the horizontal pixels per inch: at xdpi 320 and
        // a widest page of 1600 px, dps is 2688 and ratio 1.68. With no images longestWidth stays
        // 0 and the double division gives Infinity.
        double ratio = dps/(double) longestWidth;

        scrollViewImages = (ListView) findViewById(R.id.scrollViewImages);
        ImageAdapter mAdapter = new ImageAdapter(this, mImages, size, sharedPref,ratio);
        scrollViewImages.setAdapter(mAdapter);
    }
}
