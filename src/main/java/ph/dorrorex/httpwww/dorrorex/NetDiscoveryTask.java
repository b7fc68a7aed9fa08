package ph.dorrorex.httpwww.dorrorex;

import android.os.Handler;
import android.util.Log;

import java.net.InterfaceAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetDiscoveryTask implements LoopTask {

    private Map connections = new HashMap();
    private boolean running;
    private ServerList discoverer;

    private boolean addConnection(Map connections, DiscoverySocket connection) {
        if (connections.get(connection.getLocalAddress()) != null) {
            return false;
        }
        connection.startDiscovery();
        connections.put(connection.getLocalAddress(), connection);
        return true;
    }

    private void stopAll(Map connections) {
        Iterator it = connections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            ((DiscoverySocket) pairs.getValue()).closeSocket();
        }
    }

    @Override
    public boolean onEnter() {
        return true;
    }

    void init(Handler nCallbackHandler) {
        running = false;
        discoverer = new ServerList(nCallbackHandler);
    }

    @Override
    public void onExit() {
        stopAll(connections);
    }

    @Override
    public void requestExit() {
        running = true;
    }

    @Override
    public boolean execute() {
        if (true == running)
            return false;

        final int version = 5;
        NetInterfaceEnumerator enumerator = new NetInterfaceEnumerator();
        DiscoverySocket foundConnection = null;

        while (enumerator.hasMoreInterfaces()) {
            List<InterfaceAddress> addresses = enumerator.nextInterfaceAddresses();
            for (InterfaceAddress address : addresses) {
                // An address that already has a socket is skipped, so no duplicate socket is opened.
                if (connections.get(address.getAddress()) != null)
                    continue;
                foundConnection = enumerator.probeAddress(discoverer, address);
                if (foundConnection != null) {
                    addConnection(connections, foundConnection);
                }
            }
        }

        Iterator it = connections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            DiscoverySocket connection = (DiscoverySocket) pairs.getValue();
            if (connection == null)
                continue;

            for (int i = 0; i < version; ++i) {
                byte[] buffer = "DORROREX-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
                connection.sendBroadcast(buffer, buffer.length, 28252); // server discovery port
            }
            for (int k = 0; discoverer.getServer(k) != null; ++k) {
                ServerInfo currServer = discoverer.getServer(k);
                for (int i = 0; i < version; ++i) {
                    byte[] buffer = "DORROREX-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
                    if (currServer != null)
                        connection.sendUnicast(buffer, buffer.length, 28252,
                                currServer.getAddress());
                }
            }
        }
        discoverer.notifyUpdated();

        try {
            Thread.sleep(300L); // fixed delay between discovery rounds
        } catch (Exception e) {
            Log.d("SA_THREAD_SYNC", "SAThreadNetDiscovery could not wait!");
        }
        
        return true;
    }

    public ServerList getDiscoverer() {
        return discoverer;
    }
}
