// Stands in for a WiFi action camera (a device not to be had here): a loopback responder that answers
// the status and recording requests of native-lib's extcamera.cpp, as a ready camera with a charged
// battery. The app reaches it through the system property "extcamera.address", set to address().
package extcamera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ActionCamera implements Runnable
{
    public volatile boolean recording = false;
    private volatile boolean closed = false;

    private final ServerSocket server;

    public ActionCamera() throws IOException
    {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "ActionCamera");
        t.setDaemon(true);
        t.start();
    }

    /** "host:port" for the "extcamera.address" setting. */
    public String address()
    {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    // The JDK may close a listening socket only once its accept() returns: a camera that is off answers nothing
    public void close() throws IOException
    {
        closed = true;
        server.close();
    }

    @Override
    public void run()
    {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                if (closed)
                    break;
                String request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                if ("STATUS".equals(request))
                    out.println("OK 1 1 " + (recording ? 1 : 0) + " 0.85 95");
                else {
                    if ("START".equals(request) || "STOP".equals(request))
                        recording = "START".equals(request);
                    out.println("OK");
                }
            } catch (IOException e) {
                // closed
            }
        }
    }
}
