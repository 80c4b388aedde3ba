/*
 * Binds each page Image to a list row that holds a zoomable view inside a horizontal scroller. The
 * page size comes from the image's pixel size, the scale ratio and the screen size passed in. A
 * double tap on the page turns scrolling on or off for both the outer list and the row's scroller
 * together. An arrow at the right edge marks pages wider than the screen until the row is
 * scrolled. Rows past the third also store their position in the shared preferences.
 */
package comic.by.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class ImageAdapter extends ArrayAdapter<Image> {

    private Context context;

    /**
     * Screen size in pixels: x limits page width and sizes the arrow, y limits page height.
     */
    public Point size;

    public SharedPreferences sharedPref;

    /**
     * Factor applied to the image's pixel width and height before any screen limit is applied.
     */
    public double ratio;

    public ImageAdapter(Context context, List<Image> list, Point size, SharedPreferences sp, Double ratio)
    {
        super(context, 0, list);
        this.size= size;
        this.context = context;
        this.sharedPref = sp;
        this.ratio = ratio;
    }

    /**
     * Kept in the row's tag so that a recycled row can find its image view and remove the scroll
     * listeners it added the last time it was bound.
     */
    private class ImageViewHolder
    {
        public TouchImageView path;
        public ViewTreeObserver.OnScrollChangedListener scrollListener;
        public ViewTreeObserver.OnScrollChangedListener arrowListener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = null;
        if(convertView == null)
        {
            v = LayoutInflater.from(getContext()).inflate(R.layout.image, parent, false);
        }
        else
        {
            v = convertView;
        }

        ImageViewHolder holder = (ImageViewHolder)v.getTag();
        if(holder == null)
        {
            holder = new ImageViewHolder();
            holder.path = (TouchImageView) v.findViewById(R.id.path);
            v.setTag(holder);
        }

        // Positions 0 to 2 never overwrite the saved "position" value, and commit writes
        // synchronously on the calling thread.
        if(position>2)
        {
              SharedPreferences.Editor ed = sharedPref.edit();
              ed.putInt("position", position);
              ed.commit();
        }

        final LockableScrollView hScrollView = ((LockableScrollView) v.findViewById(R.id.hScrollView));
        final LockableListView scrollViewImages = (LockableListView) parent.findViewById(R.id.scrollViewImages);
        final FrameLayout layout = (FrameLayout) v.findViewById(R.id.pathContainerLayout);

        // A recycled row may still be scrolled sideways from its previous page, so it starts again
        // at the left.
        hScrollView.scrollTo(0, 0);

        GestureDetector.SimpleOnGestureListener listener = (new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scrollViewImages.isScrollable()) {
                    scrollViewImages.setScrollingEnabled(false);
                    hScrollView.setScrollingEnabled(false);
                } else {
                    scrollViewImages.setScrollingEnabled(true);
                    hScrollView.setScrollingEnabled(true);
                }
                return true;
            }
        });
        final GestureDetector gd = new GestureDetector(context, listener);
        holder.path.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets the view consume a touch only when the
                // detector handled it.
                return gd.onTouchEvent(event);
            }
        });

        final Image image = getItem(position);
        holder.path.setImageURI(Uri.parse(image.getPath()));

        // Clears any zoom left over from the previous page shown in this row.
        holder.path.setZoom(holder.path.getMinZoom());

        //On change la taille des images en conservant leur ratio largeur/longueur

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the bounds are read, so no pixel memory is allocated, and outWidth and outHeight
        // give the file's pixel size.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(image.getPath()).getAbsolutePath(), opt);
        int imageHeight = opt.outHeight;
        int imageWidth = opt.outWidth;

        Integer screenWidth = size.x;
        Integer screenHeight = size.y;

        Double ratiosurf = (double) imageWidth / imageHeight;

        // Example: an 800x1200 page with ratio 2 starts at 1600x2400, and ratiosurf is 800/1200,
        // about 0.667.
        Integer defaultWidth = (int) Math.floor(imageWidth*ratio);
        Integer defaultHeight = (int) Math.floor(imageHeight*ratio);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity= Gravity.NO_GRAVITY;

        holder.path.requestLayout();

       // Pages that are too tall are limited to the screen height, with the width kept in
       // proportion: on a 1080x1920 screen, 1600x2400 becomes 1280x1920.
       if(defaultHeight>screenHeight)
       {
           defaultHeight = screenHeight;
           defaultWidth = (int) Math.floor(defaultHeight*ratiosurf);
       }

        final ImageView scrollArrow = ((ImageView) v.findViewById(R.id.scrollArrow));

        // A page up to 20% wider than the screen is narrowed to fit instead of scrolling: 1280
        // lies between 1080 and 1296, so it becomes 1080 wide and floor(1080 / 0.667) = 1620 tall.
        if(defaultWidth>screenWidth && defaultWidth<(double) screenWidth * 1.2)
       {
           defaultWidth = screenWidth;
           defaultHeight = (int) Math.floor(defaultWidth/ratiosurf);
       }

        // a recycled row drops the listeners of its last use
        hScrollView.getViewTreeObserver().removeOnScrollChangedListener(holder.scrollListener);
        hScrollView.getViewTreeObserver().removeOnScrollChangedListener(holder.arrowListener);
        // The empty listener is still stored in the holder so that the next bind of this row can
        // remove it.
        hScrollView.getViewTreeObserver().addOnScrollChangedListener(holder.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
            }

        });

        if(defaultWidth>screenWidth)
        {

          // The left margin places the arrow one tenth of the screen width from the right edge: on
          // a 1080-pixel-wide screen the margin is 972 and the arrow is 108 pixels square.
          params2.setMargins(screenWidth-size.x/10, 0, 0, 0);

            scrollArrow.setVisibility(View.VISIBLE);

          // Once the row is scrolled away from its left edge, the arrow stays hidden until the row
          // is bound again.
          hScrollView.getViewTreeObserver().addOnScrollChangedListener(holder.arrowListener = new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                   if(hScrollView.getScrollX()!=0) {
                       scrollArrow.setVisibility(View.INVISIBLE);
                   }
                }
            });

       }
        else
        {
            scrollArrow.setVisibility(View.INVISIBLE);
        }


        // The computed size is written into the image view's existing layout params.
        holder.path.getLayoutParams().width = defaultWidth;
        holder.path.getLayoutParams().height = defaultHeight;


       // Pages narrower than the screen are centred, while wider or equal ones keep NO_GRAVITY and
       // start at the left.
       if(defaultWidth<screenWidth)
       {
       params.gravity= Gravity.CENTER_HORIZONTAL;// gravité centre

       }


        layout.setLayoutParams(params);

        // On change la flèche du scroll horizontal

        scrollArrow.setLayoutParams(params2);
        scrollArrow.requestLayout();

        // Set after setLayoutParams so that the square arrow size replaces the WRAP_CONTENT values
        // of params2.
        scrollArrow.getLayoutParams().height = size.x/10;
        scrollArrow.getLayoutParams().width = size.x/10;

        return v;
    }

}
