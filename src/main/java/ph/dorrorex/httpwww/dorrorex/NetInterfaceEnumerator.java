/*
 * Walks the device's network interfaces one at a time and opens a discovery socket on each
 * interface address that has both an address and a broadcast address. The constructor captures the
 * interface enumeration once. Callers then loop on hasMoreInterfaces, take each interface's
 * address list from nextInterfaceAddresses, and pass every address with a server list to
 * probeAddress. probeAddress returns null when the address has no broadcast or the socket fails to
 * initialize.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

class NetInterfaceEnumerator
{
    private DiscoverySocket checkInterface( InetAddress addr, InetAddress broadcast, ServerList list )
    {
        DiscoverySocket iface = new DiscoverySocket( list );

        if( !iface.initialize( addr, broadcast ) )
            return null;

        return iface;
    }

    public synchronized DiscoverySocket probeAddress( ServerList list, InterfaceAddress address )
    {
        InetAddress addr      = address.getAddress();
        InetAddress broadcast = address.getBroadcast();

        // getBroadcast is null for IPv6 addresses, so those are skipped without creating a socket.
        if( null == addr || null == broadcast )
            return null;

        return checkInterface( addr, broadcast, list );
    }

    public synchronized List<InterfaceAddress> nextInterfaceAddresses()
    {
        NetworkInterface nic = netIfaces.nextElement();

        return nic.getInterfaceAddresses();
    }

    public synchronized boolean hasMoreInterfaces()
    {
        // If the constructor's lookup failed, the enumeration stays null, and this reports that
        // there are no interfaces instead of throwing.
        return( null != netIfaces && netIfaces.hasMoreElements() );
    }

    public
    NetInterfaceEnumerator()
    {
        try
        {
            netIfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch( IOException error )
        {
            Log.e("SA_NETWORK_DISCOVERY", "SANetInterfaceEnumerator NetworkInterface.getNetworkInterfaces Exception: " + error);
        }
    }

    private Enumeration<NetworkInterface> netIfaces = null;

}
