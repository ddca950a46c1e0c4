// Stand-in for a Wi-Fi lamp device, on this machine only. It answers the app's UDP search (UdpLampSearcher sends
// "HLK" to the subnet's .255 on port 988; with the phone at 127.0.0.1 that is 127.0.0.255) with a reply that holds
// "HLK" and serves the app as the lamp's MAC, sent from the lamp's address so the app connects there; it takes the
// app's TCP connections on port 8080 (WifiService.ApuReceiver) and passes their bytes to a LampBank, which prints
// and keeps each frame and lamp state and answers the status request.
//   java -cp <test-classes> lamp.WifiLamp [ip] [id:type ...]     (defaults: 127.0.0.1 1:146 2:145)
// In a test: new WifiLamp(...).start(), bank.record / bank.frames, stop().
package lamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiLamp {

    public static final int SEARCH_PORT = 988, TCP_PORT = 8080;

    public final String ip;
    /** The search reply; the app keeps it as the lamp's MAC. */
    public final String mac;
    public final LampBank bank;
    private DatagramSocket searchSocket, replySocket;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private volatile boolean running;

    public WifiLamp(String ip, String... lamps) {
        this.ip = ip;
        String[] parts = ip.split("\\.");
        this.mac = String.format("HLK-AC:CF:23:%02X:%02X:%02X", Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]));
        this.bank = new LampBank("WifiLamp", lamps.length > 0 ? lamps : new String[]{"1:146", "2:145"});
    }

    /** The address the app's search goes to: the lamp's subnet with .255 (UdpLampSearcher). */
    String searchAddress() {
        return ip.substring(0, ip.lastIndexOf('.')) + ".255";
    }

    public void start() throws IOException {
        running = true;
        searchSocket = new DatagramSocket(new InetSocketAddress(searchAddress(), SEARCH_PORT));
        replySocket = new DatagramSocket(new InetSocketAddress(ip, 0));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, TCP_PORT));
        thread("search", new Runnable() {
            public void run() {
                search();
            }
        });
        thread("accept", new Runnable() {
            public void run() {
                accept();
            }
        });
        bank.log("listening: UDP search on " + searchAddress() + ":" + SEARCH_PORT + ", TCP on " + ip + ":" + TCP_PORT
                + ", reply \"" + mac + "\", lamps " + bank.lamps.values());
    }

    public void stop() {
        running = false;
        searchSocket.close();
        replySocket.close();
        try {
            server.close();
            synchronized (clients) {
                for (Socket s : clients) {
                    s.close();
                }
            }
        } catch (IOException e) {
            bank.log("stop: " + e);
        }
    }

    private void search() {
        byte[] buf = new byte[100];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                searchSocket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), "US-ASCII");
                bank.log("search \"" + msg + "\" from " + p.getSocketAddress());
                if (msg.contains("HLK")) {
                    byte[] reply = mac.getBytes("US-ASCII");
                    replySocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    bank.log("search: " + e);
                }
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                final Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                bank.log("connected: " + s.getRemoteSocketAddress());
                thread("client", new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    bank.log("accept: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        byte[] buf = new byte[256];
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (byte[] reply : bank.feed(buf, n)) {
                    out.write(reply);
                }
                out.flush();
            }
        } catch (IOException e) {
            if (running) {
                bank.log("connection: " + e);
            }
        }
        bank.log("closed: " + s.getRemoteSocketAddress());
        synchronized (clients) {
            clients.remove(s);
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "WifiLamp-" + name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 && args[0].indexOf('.') > 0 ? args[0] : "127.0.0.1";
        String[] lamps = args.length > 0 && args[0].indexOf('.') > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        new WifiLamp(ip, lamps).start();
        Thread.currentThread().join();
    }
}
