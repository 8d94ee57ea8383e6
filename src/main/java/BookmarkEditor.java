/*
 * Shows a form to name a new bookmark, with its place given as a whole percentage of the chapter
 * length passed to the constructor. OK stores the typed name and appends the bookmark through
 * BookmarkList's static add, so a BookmarkList must already have been built for this chapter.
 * Either command returns to the screen that was current when open ran.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class BookmarkEditor implements CommandListener {
    private int length;
    private Bookmark bookmark;
    private Display display;
    private Displayable page;
    private TextField nameField;
    private Command okCommand = new Command("确定", Command.OK, 1);

    public BookmarkEditor(final int length) {
        this.length = length;
    }

    public final void open(final Bookmark bookmark, final Display display,
            final ReaderListener listener) {
        this.bookmark = bookmark;
        this.display = display;
        page = display.getCurrent();
        nameField = new TextField("书签名:", bookmark.name, 32, TextField.ANY);
        Form form = new Form("新建书签");
        form.append(nameField);
        // Integer division truncates: position 1234 of length 5000 shows 24%.
        form.append("位置:" + 100 * bookmark.position / length + "%");
        form.addCommand(okCommand);
        form.addCommand(new Command("返回", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(final Command c, final Displayable s) {
        if (c == okCommand) {
            bookmark.setName(nameField.getString());
            BookmarkList.add(bookmark);
        }
        display.setCurrent(page);
    }
}
