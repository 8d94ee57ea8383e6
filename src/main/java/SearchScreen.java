/*
 * Asks for a search string and jumps the reader to its next occurrence in the book. The last
 * entered text is kept in the instance and refilled when this instance's form reopens. Because
 * Book.find starts after the shown page, pressing OK again moves to a later match. A miss keeps
 * the form open with a title naming the text. A hit gives the offset to the listener and returns
 * to the screen that was current when open ran.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchScreen implements CommandListener {
    private String text = "";
    private Book book;
    private Display display;
    private Displayable page;
    private ReaderListener listener;
    private Form form;
    private TextField textField;
    private Command okCommand = new Command("确定", Command.OK, 1);

    public final void open(final Book book, final Display display, final ReaderListener listener) {
        this.book = book;
        this.display = display;
        this.listener = listener;
        page = display.getCurrent();
        textField = new TextField("查找:", text, 32, TextField.ANY);
        form = new Form("文字搜索");
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(new Command("返回", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(final Command c, final Displayable s) {
        if (c == okCommand) {
            text = textField.getString();
            int position = book.find(text);
            if (position < 0) {
                form.setTitle("没有找到:" + text);
                return;
            }
            listener.jumpTo(position);
        }
        display.setCurrent(page);
    }
}
