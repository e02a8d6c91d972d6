package com.quavovia.Roshan;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.ItemList;
import unnamed.Packet;
import unnamed.PageCache;

/**
 * The connection to the server, at the host (setting 2) and port (setting 3) of the settings.
 * Requests are queued and sent, and answers read and handed to the cache, by refresh() on the
 * program's Timer. A request packet's key is its type, with the url at child 1 and the params at
 * child 2; an answer echoes them and adds the data at 3 and the time to live at 4. An error answer
 * has key 500, its text at 3 and the type of the failed request at 5.
 */
public final class Controller {
    
    public static String userName = "";
    public static String displayName = "";
    
    public PageCache cache;
    public boolean failed;
    private AppState canvas;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;
    private Vector outbox = new Vector();
    private Vector cancelled = new Vector();
    private boolean imageBusy;
    
    public Controller(AppState canvas) {
        this.canvas = canvas;
    }
    
    public synchronized void request(int type, String url, String params, Packet extra) {
        Packet packet = new Packet((short) type);
        packet.add(new Packet((short) 1, url));
        if (params != null) {
            packet.add(new Packet((short) 2, params));
        }
        if (extra != null) {
            packet.add(extra);
        }
        outbox.addElement(packet);
    }
    
    public void fetchImage(String url) {
        imageBusy = true;
        request(922, url, null, null);
    }
    
    public boolean isBusy(short type) {
        return type == 922 && imageBusy;
    }
    
    // the answer to a cancelled request is dropped when it comes
    public synchronized void sendEvent(String url, String params, int type, long time) {
        cancelled.addElement(url + " " + params);
        request(type, url, params, null);
    }
    
    public void refresh() {
        if (failed) {
            return;
        }
        try {
            if (connection == null) {
                if (outbox.size() == 0) {
                    return;
                }
                connect();
            }
            send();
            while (in.available() > 0) {
                Packet packet = new Packet();
                packet.readFrom(in);
                dispatch(packet);
            }
        } catch (Exception e) {
            close();
            failed = true;
            canvas.connectionFailed(e.toString());
        }
    }
    
    private void connect() throws Exception {
        String address = AppState.settings.getString((short) 2) + ":" + AppState.settings.getString((short) 3);
        canvas.progress = new ItemList(canvas, 3, address);
        canvas.progress.startAnimation();
        try {
            connection = (StreamConnection) Connector.open("socket://" + address);
            in = connection.openInputStream();
            out = connection.openOutputStream();
        } finally {
            canvas.progress.stopAnimation();
            canvas.progress = null;
            canvas.refresh();
        }
    }
    
    private synchronized void send() throws Exception {
        while (outbox.size() > 0) {
            out.write(((Packet) outbox.firstElement()).serialize());
            outbox.removeElementAt(0);
        }
        out.flush();
    }
    
    private void dispatch(Packet packet) {
        String url = packet.getString((short) 1);
        String params = packet.getString((short) 2);
        if (packet.getKey() == 922) {
            imageBusy = false;
            cache.storeImage(url, packet.getInteger((short) 4).intValue(), packet.getBytes((short) 3));
        } else if (packet.getKey() == 500 && packet.getInteger((short) 5).intValue() == 922) {
            imageBusy = false;
            cache.storeImage(url, -1, null);
        } else if (cancelled.removeElement(url + " " + params)) {
            return;
        } else if (packet.getKey() == 1) {
            cache.storePage(url, params, packet.getBytes((short) 3), packet.getInteger((short) 4).intValue());
        } else {
            cache.currentPage.done = true;
            canvas.showDialog(packet.getString((short) 3), AppState.errorIcon, url, AppState.state, 2, -1);
        }
    }
    
    // the next request connects again, to the address now in the settings
    public void reconnect() {
        close();
        failed = false;
    }
    
    private void close() {
        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
        imageBusy = false;
    }
    
}
