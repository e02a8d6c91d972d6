/*
 * Stand-in for a phone's media player: the Player states and events that the stand-in camera and
 * the stand-in audio player share.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {

    protected volatile int state = UNREALIZED;
    protected long mediaTime;
    private final Vector listeners = new Vector();
    private final String contentType;

    StandInPlayer(String contentType) {
        this.contentType = contentType;
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            send(PlayerListener.STARTED, new Long(mediaTime));
            started();
        }
    }

    /** Called once the player has entered STARTED. */
    protected void started() {
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
            send(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long time) throws MediaException {
        mediaTime = Math.max(0, time);
        return mediaTime;
    }

    public long getMediaTime() {
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored here, so nothing repeats; a JSR-135 player loops playback by it and
     * throws IllegalArgumentException for a count of zero.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    /**
     * Always null, even for a null type, where a JSR-135 player throws IllegalArgumentException.
     */
    public Control getControl(String type) {
        return null;
    }

    protected void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
