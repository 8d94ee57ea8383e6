/*
 * Edits the reader's display options, held in ReaderCanvas static fields, through a form of six
 * popup choice groups preselected from those fields. OK copies the choices back and saves all
 * options as one slash-separated record. It then reopens the chapter named by SaveHelper.bookName
 * at SaveHelper.position through BookShelf.openChapter, so both must already be set. The back
 * command just returns to the previous screen. The order of the append calls in show fixes the
 * item indexes that commandAction reads.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class Notifier implements CommandListener {
    private static final String[] COLORS = { "白", "黑", "红", "绿", "蓝", "灰", "红绿", "绿蓝" };
    private static final String[] DIGITS = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private Display display;
    private Displayable page;
    private Form form;
    private Command okCommand = new Command("确定", Command.OK, 1);

    public final void show(final Display display) {
        this.display = display;
        page = display.getCurrent();
        form = new Form("显示设置");
        append("背景颜色:", COLORS, ReaderCanvas.backgroundIndex);
        append("文字颜色:", COLORS, ReaderCanvas.textIndex);
        append("字体:", new String[] { "中", "大", "小" }, ReaderCanvas.fontIndex);
        append("进度条:", new String[] { "上下", "左右" }, ReaderCanvas.direction);
        // A choice index is the value minus its lowest allowed value: an interval of 5 seconds
        // selects item 4, and colour level 3 selects item 0.
        append("翻页间隔(秒):", DIGITS, ReaderCanvas.intervalSeconds - 1);
        append("颜色级别:", new String[] { "3", "4", "5", "6", "7", "8", "9" },
                ReaderCanvas.colorStep - 3);
        form.addCommand(okCommand);
        form.addCommand(new Command("返回", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private final void append(final String label, final String[] names, final int selected) {
        ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.POPUP, names, null);
        group.setSelectedIndex(selected, true);
        form.append(group);
    }

    /**
     * Returns the chosen index of the form item at this position, which matches the order the
     * groups were appended.
     */
    private final int selected(final int item) {
        return ((ChoiceGroup) form.get(item)).getSelectedIndex();
    }

    // keeps the options in record 1 of "Option", as ReaderCanvas reads them
    public final void save() {
        // Writes seven fields in fixed order. pageMode is written as it stands, since the form
        // does not edit it.
        SaveHelper.write("Option", ReaderCanvas.backgroundIndex + "/" + ReaderCanvas.textIndex
                + "/" + ReaderCanvas.fontIndex + "/" + ReaderCanvas.direction + "/"
                + ReaderCanvas.intervalSeconds + "/" + ReaderCanvas.pageMode + "/"
                + ReaderCanvas.colorStep);
    }

    public final void commandAction(final Command c, final Displayable s) {
        if (c == okCommand) {
            ReaderCanvas.backgroundIndex = selected(0);
            ReaderCanvas.textIndex = selected(1);
            ReaderCanvas.fontIndex = selected(2);
            ReaderCanvas.direction = selected(3);
            ReaderCanvas.intervalSeconds = selected(4) + 1;
            ReaderCanvas.colorStep = selected(5) + 3;
            save();
            // Book names are c plus a 1-based number, so c1 reopens list index 0.
            String chapter = SaveHelper.bookName.substring(1);
            BookShelf.openChapter(display, Integer.parseInt(chapter) - 1, SaveHelper.position);
        } else {
            display.setCurrent(page);
        }
    }
}
