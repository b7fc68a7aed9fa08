/*
 * Keeps the discovered servers for a handler-driven UI in two concurrent lists. Reported servers
 * wait in pending, and each arrival posts message 200 to the handler. The visible list changes
 * only through addServer and removeServer, and notifyUpdated posts message 300. Every method
 * except notifyUpdated synchronizes on this list, so taking and adding can run from different
 * threads.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerList {

    private final CopyOnWriteArrayList servers;
    private final CopyOnWriteArrayList pending;
    private Handler handler;


    public synchronized void addPending(ServerInfo serverInfo)
    {
        pending.add(serverInfo);
        Message msg = new Message();
        msg.what = 200;
        // sendMessage queues the message, so the handler runs on its own (UI) thread.
        handler.sendMessage(msg);
    }

    /**
     * Takes the oldest pending entry, or null when none is waiting. ServerInfo does not override
     * equals, so remove drops this exact object.
     */
    public synchronized ServerInfo takePending()
    {
        if (!pending.isEmpty())
        {
            ServerInfo serverInfo =  (ServerInfo)pending.iterator().next();
            pending.remove(serverInfo);
            return  serverInfo;
        }
        return null;
    }

    public synchronized ServerInfo getServer(int index)
    {
        // An index past the end gives null; a negative index throws.
        if (index < servers.size()) {
            return (ServerInfo)servers.get(index);
        }
        return null;
    }

    public synchronized void addServer(ServerInfo serverInfo )
    {
        servers.add(serverInfo);
    }

    /**
     * Removes only the first server whose address equals the given one and reports whether one was
     * found; entries without an address are skipped.
     */
    public synchronized boolean removeServer(InetAddress address)
    {
        if (address == null) {
            return false;
        }
        boolean deleted = false;
        Iterator serverIterator = servers.iterator();

        ServerInfo serverInfo;
        while (serverIterator.hasNext()) {
            serverInfo = (ServerInfo)serverIterator.next();
            if (serverInfo != null && serverInfo.getAddress() != null && serverInfo.getAddress().equals(address)) {
                servers.remove(serverInfo);
                deleted =  true;
                break;
            }
        }

        return deleted;
    }


    /**
     * Not synchronized; the message is queued to the handler's thread.
     */
    public void notifyUpdated() {
        Message msg = new Message();
        msg.what = 300;
        handler.sendMessage(msg);
    }

    public ServerList(Handler handler) {
        this.handler = handler;
        pending = new CopyOnWriteArrayList();
        servers = new CopyOnWriteArrayList();
    }
}
