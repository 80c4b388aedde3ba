/*
 * Holds one image's file path, fixed when the object is built.
 */
package comic.by.box;

public class Image {

    private String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
