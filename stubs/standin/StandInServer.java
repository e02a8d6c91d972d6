/*
 * Stand-in for the program's server, which is not part of this project. Started on its own as
 * "java standin.StandInServer <port> <folder>", it listens on this machine only and answers each request
 * Packet from the files of the folder: a page (type 1) with the file's text, and with the params
 * it was sent as a last line; an image (922) with the file's bytes; a missing file with an error
 * (500). Other requests, such as a cancel (206), get no answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import unnamed.Packet;

public final class StandInServer {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in server on 127.0.0.1:" + server.getLocalPort() + " serving " + new File(args[1]).getAbsolutePath());
        serve(server, new File(args[1]));
    }

    public static void serve(ServerSocket server, File folder) throws Exception {
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket, folder)).start();
        }
    }

    private static void handle(Socket socket, File folder) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                Packet request = new Packet();
                request.readFrom(in);
                Packet answer = answer(request, folder);
                if (answer != null) {
                    out.write(answer.serialize());
                    out.flush();
                }
            }
        } catch (Throwable closed) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    static Packet answer(Packet request, File folder) throws Exception {
        short type = request.getKey();
        if (type != 1 && type != 922) {
            return null;
        }
        String url = request.getString((short) 1);
        String params = request.getString((short) 2);
        File file = new File(folder, url);
        Packet answer;
        if (file.isFile()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(Files.readAllBytes(file.toPath()));
            if (params != null) {
                data.write(("\n" + params + "\n").getBytes("UTF-8"));
            }
            answer = new Packet(type);
            answer.add(new Packet((short) 3, data.toByteArray()));
            answer.add(new Packet((short) 4, type == 922 ? -1 : 60000));
        } else {
            answer = new Packet((short) 500);
            answer.add(new Packet((short) 3, "not found: " + url));
            answer.add(new Packet((short) 5, (int) type));
        }
        answer.add(new Packet((short) 1, url));
        if (params != null) {
            answer.add(new Packet((short) 2, params));
        }
        return answer;
    }
}
