/*
 * Stand-in for the phone's audio device, which these machines lack: it reads the sound's format
 * and length with javax.sound.sampled and "plays" for that long through the Player states, ending
 * with END_OF_MEDIA. Nothing is heard; each play is logged.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class StandInAudio extends StandInPlayer {

    private final long duration;

    StandInAudio(byte[] data, String type) throws MediaException {
        super(type);
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat format = audio.getFormat();
            duration = (long) (audio.getFrameLength() * 1000000L / format.getFrameRate());
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public long getDuration() {
        return duration;
    }

    protected void started() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(Math.max(0, duration - mediaTime) / 1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (state == STARTED) {
                    state = PREFETCHED;
                    mediaTime = duration;
                    System.out.println("stand-in audio: played " + getContentType() + " for " + duration / 1000 + " ms");
                    send(PlayerListener.END_OF_MEDIA, new Long(duration));
                }
            }
        }.start();
    }
}
