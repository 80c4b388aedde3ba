/*
 * Shows the cropped page images of one comic folder one page at a time in a ViewPager, with a
 * navigation bar that a single tap shows or hides. onCreate gathers and numerically sorts the
 * croppedimage files of the folder named by the FILE_PATH extra. It registers a page listener that
 * saves the current page, then calls displayImages, which turns the names into full paths,
 * installs the adapter and restores the saved page. Five navigation areas move the pager by fixed
 * steps, clamped to the page range, and dispatchTouchEvent watches touches outside the bar to tell
 * a single tap from a double tap.
 */
package comic.by.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class ReadActivity2 extends AppCompatActivity{

    /**
     * Screen position of the last ACTION_DOWN outside the navigation bar; ACTION_UP compares
     * against it to decide whether the touch was a tap.
     */
    public double startClickX = 0;
    public double startClickY = 0;
    public long startTime = 0;
    /**
     * Set by the first down of a possible tap and cleared by a second down, a moved release or the
     * delayed toggle; the delayed toggle only acts while it is still set.
     */
    public boolean firstTap = false;
    public boolean secondTap = false;
    Point size;
    ViewPager viewPager;
    String fileName;
    String filePath;
    SharedPreferences sharedPref;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_read2);

        List<String> list = new ArrayList<>();
        filePath = getIntent().getStringExtra("FILE_PATH");
        File directory = new File(filePath);
        String[] cheminTab = filePath.split("/");
        // Last path segment, used as the SharedPreferences file name so each folder remembers its
        // own page.
        fileName = cheminTab[cheminTab.length-1];

        for (File file : directory.listFiles()) {
            if(file.getName().contains("croppedimage"))
                list.add(file.getName());
        }
        // Final so the button listeners can read its length; displayImages later replaces each
        // entry with a full path in place.
        final String[] aImages = list.toArray(new String[0]);

        //tri des fichiers
        Arrays.sort(aImages, new Comparator<String>() {
            // Same ordering as in ReadActivity: numeric comparison of the underscore-separated
            // parts after removing croppedimage_, .png and one trailing underscore, so 2_9
            // precedes 2_10.
            public int compare(String img1, String img2) {
                img1 = img1.replace("croppedimage_","").replace(".png","");
                if(img1.substring(img1.length()-1).equals("_"))
                    img1 = img1.substring(0,img1.length() - 1);
                img2 = img2.replace("croppedimage_","").replace(".png","");
                if(img2.substring(img2.length()-1).equals("_"))
                    img2 = img2.substring(0,img2.length() - 1);
                String tabImg1[] = img1.split("_");
                String tabImg2[] = img2.split("_");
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

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs on each page change; commit writes synchronously before returning, so the
                // stored page always matches the last selection.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("position", position);
                editor.commit();
            }

            @Override
            public void onPageScrolled(int position, float offSet, int offAmount) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // sharedPref is assigned inside displayImages before the saved page is restored there,
        // which the listener above needs when it writes.
        displayImages(filePath, aImages);


        RelativeLayout replay = (RelativeLayout) findViewById(R.id.replay);
        replay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        RelativeLayout previous10 = (RelativeLayout) findViewById(R.id.previous10);
        previous10.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Clamped at the first page: from page 7 this goes to 0, from page 25 to 15.
                if(position < 10)
                    viewPager.setCurrentItem(0);
                else
                    viewPager.setCurrentItem(position-10);
            }
        });

        RelativeLayout previous1 = (RelativeLayout) findViewById(R.id.previous1);
        previous1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if(position < 1)
                    viewPager.setCurrentItem(0);
                else
                    viewPager.setCurrentItem(position-1);
            }
        });

        RelativeLayout next10 = (RelativeLayout) findViewById(R.id.next10);
        next10.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // With 30 pages, any position from 20 on jumps to the last page (29); from page 5
                // it goes to 15.
                if(position >= (aImages.length - 10))
                    viewPager.setCurrentItem(aImages.length -1);
                else
                    viewPager.setCurrentItem(position+10);
            }
        });

        RelativeLayout next1 = (RelativeLayout) findViewById(R.id.next1);
        next1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Clamped at the last page, so repeated taps at the end stay there.
                if(position >= (aImages.length -1))
                    viewPager.setCurrentItem(aImages.length -1);
                else
                    viewPager.setCurrentItem(position + 1);
            }
        });
    }

    /**
     * Inclusive test of a point against the view's on-screen rectangle from getLocationOnScreen: a
     * view at (0, 1700) of size 1080x220 contains (500, 1800) but not (500, 1650).
     */
    private boolean isViewContains(View parent, float rawX, float rawY) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = parent.getWidth();
        int height = parent.getHeight();

        if (rawX < x || rawX > x + width || rawY < y || rawY > y + height) {
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Looked up on every event; touches inside the navigation bar skip tap tracking and go
        // straight to the normal dispatch below.
        final RelativeLayout navLayout = (RelativeLayout) findViewById(R.id.navLayout);
        if(!isViewContains(navLayout,ev.getX(),ev.getY())){
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                startTime = Calendar.getInstance().getTimeInMillis();
                startClickX = ev.getX();
                startClickY = ev.getY();
                // A down while firstTap is still set is the second tap of a double tap: clearing
                // firstTap makes any pending toggle do nothing.
                if(firstTap){
                    secondTap = true;
                    firstTap = false;
                }
                else firstTap = true;
            }
            else {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts only when the release is at exactly the same X and Y as the
                    // down; any drift, even one pixel, falls to the else branch and clears
                    // firstTap.
                    if (
                            (ev.getX() - startClickX) == 0 &&
                                    ((ev.getY() - startClickY) == 0) &&
                                    firstTap
                            ) {
                        // toggle the navigation bar unless a second tap arrives first
                        Handler handler = new Handler();
                        // 180 ms is the window for a second tap; run checks firstTap again because
                        // a down in between clears it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (firstTap) {
                                    if (navLayout.getVisibility() == View.VISIBLE)
                                        navLayout.setVisibility(View.INVISIBLE);
                                    else
                                        navLayout.setVisibility(View.VISIBLE);

                                    firstTap = false;
                                }
                            }
                        }, 180);
                    }
                    else firstTap = false;
                }
            }
        }
        // Always forwarded, so the pager and the navigation areas still receive every touch,
        // including those used for tap detection.
        return super.dispatchTouchEvent(ev);
    }

    //method that display and process image list
    private void displayImages(String filePath, String[] aImages) {
        // Screen size is measured here and handed to the adapter.
        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        String imgLocation;
        // Prefixes the folder path in place, keeping the sorted order from onCreate, so the
        // adapter receives full paths.
        for(int i = 0; i < aImages.length; i++) {
            imgLocation = filePath + "/" + aImages[i];
            aImages[i] = imgLocation;
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this, aImages, size);
        viewPager.setAdapter(viewPagerAdapter);

        // Opened before setCurrentItem because moving to a page other than the current one
        // triggers onPageSelected, which writes through this object.
        sharedPref = this.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // 0 when nothing has been saved yet for this folder.
        int currentViewItem = sharedPref.getInt("position",0);
        viewPager.setCurrentItem(currentViewItem);
    }
}
