/*
 * Feeds a grid with one cell per Book in the array given at construction, showing the image
 * decoded from the book's path above its title. A recycled view is reused when the grid passes one
 * in, and the grid layout is inflated otherwise.
 */
package comic.by.box;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class GridAdapter extends BaseAdapter {

    private final Context mContext;
    private final Book[] books;

    public GridAdapter(Context context, Book[] books) {
        mContext = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        // The cell count is the array length, so positions run from 0 to length minus one and
        // index the array directly in getView.
        return books.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Book book = books[position];

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
      display.getSize(size);

        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // With a null root, the inflated cell is returned without being attached to the
            // parent.
            convertView = layoutInflater.inflate(R.layout.grid, null);
        }

        final ImageView bookFirstPage = (ImageView) convertView.findViewById(R.id.bookFirstPage);
        final TextView bookTitle = (TextView) convertView.findViewById(R.id.bookTitle);

        // The file is decoded at full size on the calling thread for every bind, and a failed
        // decode gives a null bitmap that leaves the cell image empty.
        bookFirstPage.setImageBitmap(BitmapFactory.decodeFile(book.path));
        bookTitle.setText(book.title);
        
        
        return convertView;
    }
}
