/*
 * Stand-in for the phone's media manager. It comes before MicroEmulator's own Manager on the class
 * path: "capture://image" and "capture://video" give the stand-in camera, since MicroEmulator has
 * none; a stream is handed to MicroEmulator's own players as its Manager does, and a sampled sound
 * that finds no audio device goes to the stand-in audio player.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://image") || locator.equals("capture://video")) {
            return new StandInCamera();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            byte[] data = readAll(stream);
            Player player;
            try {
                SampledAudioPlayer sampled = new SampledAudioPlayer();
                sampled.open(new ByteArrayInputStream(data), type);
                player = sampled;
            } catch (IllegalArgumentException noAudioDevice) {
                player = new StandInAudio(data, type);
            }
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            MIDletBridge.addMediaPlayer(midi);
            return midi;
        }
        return null;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
