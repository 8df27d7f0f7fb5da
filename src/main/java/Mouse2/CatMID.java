/*
 * MIDlet that shows a single MouseCanvas. The static instance lets quit shut down from anywhere.
 * destroyApp saves progress through canvas.logic when it exists, and then the MIDlet reports
 * itself destroyed.
 */
package Mouse2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    
    /**
     * Set by the constructor and cleared by quit.
     */
    private static CatMID instance;
    
    private MouseCanvas canvas;    
    
    //--------------------------------------------------------------------------    
    public CatMID() {
        canvas = new MouseCanvas();
        instance = this;
    }
    
    //--------------------------------------------------------------------------    
    public final void destroyApp(boolean unconditional) {
        if (canvas != null && canvas.logic != null)
            canvas.logic.saveProgress();
    }
    
    //--------------------------------------------------------------------------
    public final void pauseApp() {
    }
    
    //--------------------------------------------------------------------------
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }    
    
    //--------------------------------------------------------------------------
    public final void startApp() {
        // The canvas is recreated if missing and made current on each start.
        if (canvas == null) {
            canvas = new MouseCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }    
}
