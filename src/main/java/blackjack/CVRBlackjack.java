package blackjack;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry: shows a splash form whose OK opens the game canvas. Exit on the form quits, and
 * Exit on the canvas returns to the form.
 */
public class CVRBlackjack extends MIDlet implements CommandListener {
    
    private boolean midletPaused = false;

    private Command exitCommand;
    private Command okCommand;
    private Command exitCommand1;
    private Form form;
    private ImageItem imageItem;
    private BJCanvas bjCanvas;
    private Ticker ticker;
    private Image image;

    /**
     * The CVRBlackjack constructor.
     */
    public CVRBlackjack() {
    }

    /**
     * Initilizes the application.
     * It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Started point.
     */
    public void startMIDlet() {
        // First start always opens the splash form.
        switchDisplayable(null, getForm());
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Resumed point.
     */
    public void resumeMIDlet() {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code> instance is taken from
     * <code>getDisplay</code> method. This method is used by all actions in the design for switching displayable.
     * @param alert the Alert which is temporarily set to the display; if <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Both Exit commands share a label and type, so the source displayable decides what Exit
        // means.
        if (displayable == bjCanvas) {
            if (command == exitCommand1) {
                // Ends the game loop, at once while it waits for a key, else after its current
                // step. bjCanvas stays cached, so OK later shows the same canvas instance.
                bjCanvas.partida.setFin(true);
                switchDisplayable(null, getForm());
            }
        } else if (displayable == form) {
            if (command == exitCommand) {
                exitMIDlet();
            } else if (command == okCommand) {
                // After Exit on the table, a new game loop goes on with the same game once the
                // old one has ended.
                if (bjCanvas != null && bjCanvas.partida.fin) {
                    try {
                        bjCanvas.hiloPartida.join();
                    } catch (InterruptedException ex) {ex.printStackTrace();}
                    bjCanvas.partida.setFin(false);  // so a second Ok doesn't wait on the new loop
                    bjCanvas.hiloPartida = new Thread(bjCanvas.partida);
                    bjCanvas.hiloPartida.start();
                }
                switchDisplayable(null, getBjCanvas());
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        // Each getter builds its component on the first call and returns the same instance
        // afterward.
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of form component.
     * @return the initialized component instance
     */
    public Form getForm() {
        if (form == null) {
            form = new Form("", new Item[] { getImageItem() });
            form.setTicker(getTicker());
            form.addCommand(getExitCommand());
            form.addCommand(getOkCommand());
            form.setCommandListener(this);
        }
        return form;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of ticker component.
     * @return the initialized component instance
     */
    public Ticker getTicker() {
        if (ticker == null) {
            ticker = new Ticker("Pulse OK para ir a la mesa del Blackjack!");
        }
        return ticker;
    }

    /**
     * Returns an initiliazed instance of bjCanvas component.
     * @return the initialized component instance
     */
    public BJCanvas getBjCanvas() {
        if (bjCanvas == null) {
            bjCanvas = new BJCanvas(this);
            // BJCanvas computes its layout at construction, before full-screen mode changes its
            // size; paint recomputes it when the size differs.
            bjCanvas.setTitle("");
            bjCanvas.addCommand(getExitCommand1());
            bjCanvas.setCommandListener(this);
            bjCanvas.setFullScreenMode(true);
        }
        return bjCanvas;
    }

    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * @return the initialized component instance
     */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            // A distinct command object from exitCommand, though alike, so the canvas exit can be
            // told apart from the form exit.
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    /**
     * Returns an initiliazed instance of imageItem component.
     * @return the initialized component instance
     */
    public ImageItem getImageItem() {
        if (imageItem == null) {
            // The alternate text stands in when the image cannot be shown, for instance if
            // Splash.png failed to load.
            imageItem = new ImageItem("", getImage(), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, "<Missing Image>", Item.PLAIN);
        }
        return imageItem;
    }

    /**
     * Returns an initiliazed instance of image component.
     * @return the initialized component instance
     */
    public Image getImage() {
        if (image == null) {
            try {
                // On failure image stays null and the next call tries loading again.
                image = Image.createImage("/Splash.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        return Display.getDisplay(this);
    }
    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // Releases the display before reporting destruction to the platform.
        switchDisplayable (null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // startApp runs again after each pause; midletPaused sends those calls to resumeMIDlet,
        // which leaves the current screen as it was.
        if (midletPaused) {
            resumeMIDlet ();
        } else {
            initialize ();
            startMIDlet ();
        }
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

}
