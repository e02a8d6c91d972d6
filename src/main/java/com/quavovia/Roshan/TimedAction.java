/*
 * Timer task that calls one action on its ActionHandler when it runs; the mode given at
 * construction picks it: 1 primary, 2 secondary, 3 tertiary.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class TimedAction extends TimerTask {
    
    private int mode;
    
    public final void run() {  
        if( handler != null ) {
            switch(mode) {
                case 1:
                    handler.primaryAction();
                    break;
                case 2:
                    handler.secondaryAction();
                    break;
                case 3:
                    handler.tertiaryAction();
                    break;
            }
        }
        // The handler is dropped after the first run, so later runs of the same task do nothing.
        handler = null;
    }
    
    private ActionHandler handler;
    
    public TimedAction(ActionHandler handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }
    
}
