/*
 * Gives a pager one newly built ImageView per image path; the view itself is the page's key
 * object, added to the container when a page is needed and removed when the pager drops it.
 */
package comic.by.box;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private String[] imagePaths;
    private Point size;

    public ViewPagerAdapter(Context context, String[] imagePaths, Point size) {
        this.context = context;
        this.imagePaths = imagePaths;
        this.size = size;
    }

    @Override
    public int getCount() {
        return imagePaths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view it added rather than a separate key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // one page per image, fitted to the screen
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths[position]));
        // Added with size.x as width and size.y as height, the pixel size passed in at
        // construction.
        container.addView(imageView, size.x, size.y);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
