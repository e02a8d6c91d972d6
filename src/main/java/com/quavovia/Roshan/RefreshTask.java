/*
 * Timer task that, each time the timer fires it, asks the Controller given at construction to
 * refresh.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    
    public final void run() {
        controller.refresh();
    }
    
    private Controller controller;
    
    public RefreshTask(Controller controller) {
        this.controller = controller;
    }
    
}
