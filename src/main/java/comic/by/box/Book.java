/*
 * Groups an image file path, a display title and a directory for one book.
 */
package comic.by.box;

public class Book {

    String path;
    String title;
    String dir;

	public Book(String path, String title, String dir) {
		super();
		this.path = path;
		this.title = title;
		this.dir = dir;
	}

}
