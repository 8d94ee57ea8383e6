/**
 * Callbacks through which the bookmark and search screens move the reader.
 */
public interface ReaderListener {
    void jumpTo(int position);

    void deleteBookmark(Bookmark bookmark);

    void gotoBookmark(Bookmark bookmark);
}
