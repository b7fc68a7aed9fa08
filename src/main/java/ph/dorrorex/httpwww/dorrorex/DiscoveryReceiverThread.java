package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

/**
 * Thread that waits for discovery responses from the network interface wrapper.
 */
class DiscoveryReceiverThread extends ThreadBase {
    private DiscoverySocket socket = null;

    /**
     * Stores the network interface implementation and starts the listening thread.
     * @param socket Wrapper around the sockets used for discovery.
     */
    public void startReceiving(DiscoverySocket socket) {

        // Must be assigned before the thread starts, because run reads it immediately.
        this.socket = socket;
        super.startThread();
    }

    @Override
    public void run() {

        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is Running!");

        while (true) {

            // A null result is the only exit from the loop; every server received is passed
            // straight to reportServer.
            ServerInfo server = this.socket.receiveFrom(308);
            if (server == null) {
                break;
            }

            Log.d("SA_NETWORK_DISCOVERY", "SAThreadNetDiscoveryReceiver.Run datagram received!");

            this.socket.reportServer(server);
        }

        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is exiting!");
    }
}
