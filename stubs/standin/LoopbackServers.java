// Part of the stand-in servers (the drone and the web service): where each of them takes its HTTP port on this machine.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LoopbackServers {
    private LoopbackServers() {
    }

    /**
     * An HTTP server on the loopback port a stand-in had before (0 for none), else on a free one.
     * A stopped server lets go of its port only when its dispatcher thread has ended, so that port
     * is tried for a while.
     */
    public static HttpServer bind(int lastPort) throws IOException {
        for (int tries = 0; lastPort != 0 && tries < 100; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
            } catch (IOException taken) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }
}
