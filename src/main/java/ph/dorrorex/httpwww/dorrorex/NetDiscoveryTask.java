/*
 * Discovers servers on the local network by opening one discovery socket per local interface
 * address and repeatedly sending a probe message. Each execute enumerates interfaces and adds
 * sockets for new addresses. It sends the probe five times as a broadcast and five times by
 * unicast to every server already in the ServerList, then notifies the list and waits 300 ms. init
 * must run before execute, because it creates the ServerList.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetDiscoveryTask implements LoopTask {

    /**
     * Keyed by local address; addSocket and execute both check the key, so each address gets at
     * most one socket.
     */
    private Map<InetAddress, DiscoverySocket> sockets = new HashMap<>();
    private boolean running;
    private ServerList serverList;

    /**
     * Returns false without starting the receiver when the address already has a socket; otherwise
     * the receiver starts before the socket is stored.
     */
    private boolean addSocket(Map<InetAddress, DiscoverySocket> sockets, DiscoverySocket socket) {
        if (sockets.get(socket.getLocalAddress()) != null) {
            return false;
        }
        socket.startReceiver();
        sockets.put(socket.getLocalAddress(), socket);
        return true;
    }

    private void stopAll(Map<InetAddress, DiscoverySocket> sockets) {
        Iterator<Map.Entry<InetAddress, DiscoverySocket>> it = sockets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InetAddress, DiscoverySocket> pairs = it.next();
            pairs.getValue().closeSocket();
        }
    }

    @Override
    public boolean onEnter() {
        return true;
    }

    void init(Handler callbackHandler) {
        running = false;
        serverList = new ServerList(callbackHandler);
    }

    @Override
    public void onExit() {
        // stopAll closes every socket but leaves the map entries in place.
        stopAll(sockets);
    }

    @Override
    public void requestExit() {
        // This flag, set only here, is what makes execute return false; init clears it.
        running = true;
    }

    @Override
    public boolean execute() {
        if (true == running)
            return false;

        final int sendCount = 5;
        NetInterfaceEnumerator enumerator = new NetInterfaceEnumerator();
        DiscoverySocket foundSocket = null;

        while (enumerator.hasMoreInterfaces()) {
            List<InterfaceAddress> addresses = enumerator.nextInterfaceAddresses();
            for (InterfaceAddress address : addresses) {
                // An address that already has a socket is skipped, so no duplicate socket is opened.
                if (sockets.get(address.getAddress()) != null)
                    continue;
                // probeAddress may return null, in which case the address has no map entry and is
                // tried again next round.
                foundSocket = enumerator.probeAddress(serverList, address);
                if (foundSocket != null) {
                    addSocket(sockets, foundSocket);
                }
            }
        }

        Iterator<Map.Entry<InetAddress, DiscoverySocket>> it = sockets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InetAddress, DiscoverySocket> pairs = it.next();
            DiscoverySocket socket = pairs.getValue();
            if (socket == null)
                continue;

            for (int i = 0; i < sendCount; ++i) {
                byte[] buffer = "DORROREX-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
                socket.sendBroadcast(buffer, buffer.length, 28252); // server discovery port
            }
            // Walks indices from 0 until getServer returns null, so every known server receives
            // five unicast probes per socket per round.
            for (int k = 0; serverList.getServer(k) != null; ++k) {
                ServerInfo currServer = serverList.getServer(k);
                for (int i = 0; i < sendCount; ++i) {
                    byte[] buffer = "DORROREX-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
                    if (currServer != null)
                        socket.sendUnicast(buffer, buffer.length, 28252,
                                currServer.getAddress());
                }
            }
        }
        serverList.notifyUpdated();

        try {
            Thread.sleep(300L); // fixed delay between discovery rounds
        } catch (Exception e) {
            Log.d("SA_THREAD_SYNC", "SAThreadNetDiscovery could not wait!");
        }
        
        return true;
    }

    public ServerList getServerList() {
        return serverList;
    }
}
