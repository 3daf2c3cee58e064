// Stands in for the live-telemetry web service (not to be had here): a small working server on this
// machine's loopback that speaks the text protocol of native-lib's telemetry.cpp. It issues and deletes
// stream IDs and takes the live stream. The app finds it through the system property "telemetry.server",
// set to address().
package telemetry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class TelemetryServer implements Runnable
{
    /** Issued IDs: id -> {public id, passcode}. */
    public final Map<Integer, int[]> ids = new ConcurrentHashMap<>();
    /** The stream lines taken, in order. */
    public final List<String> stream = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket server;
    private final Random random = new Random();

    public TelemetryServer() throws IOException
    {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "TelemetryServer");
        t.setDaemon(true);
        t.start();
    }

    /** "host:port" for the "telemetry.server" setting. */
    public String address()
    {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public void close() throws IOException
    {
        server.close();
    }

    @Override
    public void run()
    {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private boolean known(int id, int passcode)
    {
        int[] entry = ids.get(id);
        return entry != null && entry[1] == passcode;
    }

    private void serve(Socket s)
    {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line = in.readLine();
            String[] req = line == null ? new String[0] : line.split(" ");
            int id = req.length > 1 ? Integer.parseInt(req[1]) : 0;
            int passcode = req.length > 2 ? Integer.parseInt(req[2]) : 0;
            if (req.length == 3 && req[0].equals("NEWID") && (id == 0 || known(id, passcode))) {
                // A new ID replaces the previous one, which followers then lose
                ids.remove(id);
                int newId = 100000000 + random.nextInt(900000000);
                int[] entry = { 100000000 + random.nextInt(900000000), 1000 + random.nextInt(9000) };
                ids.put(newId, entry);
                out.println("OK " + newId + " " + entry[0] + " " + entry[1]);
            } else if (req.length == 3 && req[0].equals("DELETE") && known(id, passcode)) {
                ids.remove(id);
                out.println("OK");
            } else if (req.length == 4 && req[0].equals("STREAM") && known(id, passcode)) {
                out.println("OK");
                while ((line = in.readLine()) != null)
                    stream.add(line);
            } else {
                out.println("ERR");
            }
        } catch (IOException | NumberFormatException e) {
            // the connection ends
        }
    }
}
