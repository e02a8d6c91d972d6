package com.quavovia.Roshan;

/**
 * The three actions a TimedAction can run: the left soft key, the right soft key and select.
 */
public interface ActionHandler {
    
    public void primaryAction();
    
    public void secondaryAction();
    
    public void tertiaryAction();
    
}
