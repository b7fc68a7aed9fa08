package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

/**
 * Thread that waits for discovery responses from the network interface wrapper.
 */
class DiscoveryReceiverThread extends ThreadBase {
    private DiscoverySocket receiver = null;

    /**
     * Stores the network interface implementation and starts the listening thread.
     * @param iface Wrapper around the sockets used for discovery.
     */
    public void startReceiving(DiscoverySocket iface) {

        // Must be assigned before the thread starts, because run reads it immediately.
        this.receiver = iface;
        super.startThread();
    }

    @Override
    public void run() {

        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is Running!");

        while (true) {

            // A null result is the only exit from the loop; every server received is passed
            // straight to sendServer.
            ServerInfo server = this.receiver.receiveFrom(308);
            if (server == null) {
                break;
            }

            Log.d("SA_NETWORK_DISCOVERY", "SAThreadNetDiscoveryReceiver.Run datagram received!");

            this.receiver.sendServer(server);
        }

        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is exiting!");
    }
}
