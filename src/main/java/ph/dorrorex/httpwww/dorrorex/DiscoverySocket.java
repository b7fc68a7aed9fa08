/*
 * Runs a UDP socket bound to one local address on a system-chosen port. It sends discovery
 * datagrams by broadcast or unicast and turns each received datagram into a ServerInfo stamped
 * with the sender's address. initialize must succeed before any send or receive. startReceiver
 * hands this object to a DiscoveryReceiverThread, reportServer passes results on to the shared
 * ServerList, and closeSocket ends both the socket and the thread.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DiscoverySocket
{
    private DatagramSocket socket;
    private InetAddress localAddress = null;
    private InetAddress broadcastAddress = null;
    private DiscoveryReceiverThread discoveryThread = null;
    private ServerList serverList;

    public boolean initialize(InetAddress address, InetAddress broadcast)
    {
        // Both addresses are stored before the socket is created, so they are set even when
        // creation fails.
        this.broadcastAddress = broadcast;
        this.localAddress = address;

        try {
            // Port 0 asks the system for any free port on the local address.
            this.socket = new DatagramSocket(0, this.localAddress);
            return true;
        } catch (Exception e) {
            Log.e("SA_NETWORK_DISCOVERY", "SANetInterface Initialize Exception: " + e);
            // A failed constructor assigns nothing, so this closes a socket left from an earlier
            // initialize, if there is one.
            if (this.socket != null) {
                this.socket.close();
            }

            this.socket = null;
            return false;
        }
    }

    public void reportServer(ServerInfo serverInfo)
    {
        // addPending posts a message to the list's handler, which runs it on the handler's thread.
        this.serverList.addPending(serverInfo);
    }

    /**
     * Blocks until a datagram arrives; one longer than len is cut to len bytes. Any failure,
     * including a closed socket, gives null.
     */
    public ServerInfo receiveFrom(int len)
    {
        ServerInfo serverInfo = null;

        try {
            byte[] buffer = new byte[len];

            DatagramPacket datagramPacket = new DatagramPacket(buffer, len);

            this.socket.receive(datagramPacket);

            // getData returns the whole buffer, so bytes past a short datagram stay zero when
            // ServerInfo reads them.
            buffer = datagramPacket.getData();
            serverInfo = new ServerInfo(buffer);

            // The sender's address replaces whatever address the record carried.
            serverInfo.setAddress(datagramPacket.getAddress().getHostAddress());

        } catch (Exception e) {
            Log.e("SA_NETWORK_DISCOVERY", "ReceiveFrom failed!");
            return null;
        }

        return serverInfo;
    }

    public void closeSocket()
    {
        // Closing first makes a blocked receiveFrom return null, so the receiver thread ends and
        // join returns. Requires startReceiver to have run, otherwise discoveryThread is null.
        this.socket.close();
        this.discoveryThread.join();
    }

    public void startReceiver()
    {
        this.discoveryThread = new DiscoveryReceiverThread();
        this.discoveryThread.startReceiving(this);
    }

    /**
     * A send failure is only logged; the caller gets no sign of it.
     */
    public void sendBroadcast(byte[] buffer,int length, int port)
    {
        try {
            DatagramPacket datagramPacket = new DatagramPacket(buffer, length, this.broadcastAddress, port);
            this.socket.send(datagramPacket);
        } catch (Exception e) {
            Log.e("SA_NETWORK_DISCOVERY", "SendBroadcast failed! IP address already present!");
        }
    }

    public void sendUnicast(byte[] buffer,int length, int port,InetAddress availableAddress)
    {
        try {
            DatagramPacket datagramPacket = new DatagramPacket(buffer, length, availableAddress, port);
            this.socket.send(datagramPacket);
        } catch (Exception e) {
            Log.e("SA_NETWORK_DISCOVERY", "SendUnicast failed! IP address already present!");
        }
    }

    public InetAddress getLocalAddress()
    {
        return this.localAddress;
    }

    public DiscoverySocket(ServerList serverList)
    {
        this.serverList = serverList;
    }
}
