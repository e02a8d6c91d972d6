package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the program: creates the canvas and the connection to the server, shows the canvas and
 * sets the screens going.
 */
public final class Launcher extends MIDlet {
    
    public AppState canvas;
    
    protected void startApp() {
        if (canvas == null) {
            canvas = new AppState(this);
            Controller controller = new Controller(canvas);
            canvas.start(controller);
            canvas.display.setCurrent(canvas);
        } else {
            canvas.display.setCurrent(canvas);
        }
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
    }
    
}
