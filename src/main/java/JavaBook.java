/*
 * Entry point that records the launch time and the app version in static fields, then builds a
 * main form for the shelf. The form gets the shelf summary and a read command only when the shelf
 * holds at least one book, and always gets an exit command. Read hands the display and this form
 * to the shelf, and exit ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class JavaBook extends MIDlet implements CommandListener {
    /**
     * Read by ReaderCanvas.showTime to report how many minutes have been spent reading.
     */
    public static long startTime;
    public static String appVersion;
    private Display display;
    public static Form mainForm;

    private Command readCommand;
    private Command exitCommand;
    private BookShelf shelf;

    public JavaBook() {
        // Set here rather than in startApp, so the count runs from when the MIDlet is created.
        startTime = System.currentTimeMillis();
        appVersion = getAppProperty("MIDlet-Version");
    }

    public final void startApp() throws MIDletStateChangeException {
        shelf = new BookShelf();
        display = Display.getDisplay(this);

        readCommand = new Command("看书", Command.OK, 1);
        exitCommand = new Command("退出", Command.EXIT, 2);
        mainForm = new Form("JBook阅读");
        if (shelf.size > 0) {
            mainForm.append(shelf.summary);
            mainForm.addCommand(readCommand);
        }
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);
        display.setCurrent(mainForm);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == readCommand) {
            shelf.open(display, mainForm);
        } else if (command == exitCommand) {
            notifyDestroyed();
        }
    }
}
