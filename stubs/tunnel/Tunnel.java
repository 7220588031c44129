/*
 * Stand-in for the tunnels of the OpenVPN and OpenConnect engines, which are device-level code: it carries no VPN
 * traffic. It opens a TCP connection to the server and counts the bytes that this connection carries.
 */
package tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class Tunnel extends Thread {

    public volatile long rxBytes, txBytes;
    private final String host;
    private final int port;
    private final Socket socket = new Socket();

    public Tunnel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            onConnected();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; onBytes())
                rxBytes += n;
        } catch (IOException e) {
            // refused, unreachable or closed: the tunnel is down
        }
        close();
        onClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    protected abstract void onConnected();

    protected abstract void onBytes();

    protected abstract void onClosed();
}
