import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainCanvas canvas;
    
    public static Display display;

    /**
     * Assumes the constructor ran and set display; canvas may still be null if its creation threw,
     * in which case setCurrent receives null.
     */
    public final void startApp() {
        // Back from a pause the canvas is still current, and MicroEmulator's setCurrent then sends
        // its hideNotify after the showNotify, leaving the game hidden: it is only told it shows.
        if (canvas != null && display.getCurrent() == canvas) {
            canvas.showNotify();
            MainCanvas.paused = false;
            return;
        }
        display.setCurrent(canvas);
        MainCanvas.paused = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        
        // notifyPaused is sent before the paused flag is set, so the flag is only true after the
        // platform has been told.
        notifyPaused();
        MainCanvas.paused = true;
    }


    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainCanvas.shutdown();
        }
        
        canvas = null;
        
        if (display != null) {
            display.setCurrent(null);
        } 
        
        display = null;
        
        notifyDestroyed();
    }

    /**
     * Passes false, but destroyApp ignores the flag and always tears down.
     */
    public final void shutdown() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        
        try {
            // A failure here is only printed, leaving canvas null and the thread unstarted.
            canvas = new MainCanvas(this);
            MainCanvas.gameThread.start();                
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
