/**
 * Pairs a page's start offset in the chapter with its text and that text's length.
 */
public final class PagePosition {
    public int offset;
    public String text;
    public int pageSize;

    public PagePosition(final int offset, final String text) {
        this.offset = offset;
        this.text = text;
        pageSize = text.length();
    }
}
