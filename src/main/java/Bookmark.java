/**
 * Holds a bookmark's character offset in its chapter and its display name.
 */
public final class Bookmark {
    public int position;
    public String name;

    public final void setName(final String name) {
        this.name = name;
    }
}
