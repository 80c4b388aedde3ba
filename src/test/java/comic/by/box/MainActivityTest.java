/*
 * Checks a first start with storage allowed: the library folder is created and, since it holds no
 * books, the empty-library layout shows instead of the grid.
 */
package comic.by.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnAnEmptyLibraryWhenStorageIsAllowed() {
        MainActivity activity = startMain();

        assertTrue(library().isDirectory());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLibLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.libScrollViewLayout).getVisibility());
    }
}
