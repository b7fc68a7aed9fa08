/*
 * Describes one server as host, display name, connection type and ServerInfo. All four are fixed
 * when the object is built, and no setter changes them.
 */
package ph.dorrorex.httpwww.dorrorex;

/**
 * Fields are set only in the constructor. type is stored but has no getter here.
 */
class ServerEntry {
    private ProtocolConstants.ConnectionType type;
    private ServerInfo serverInfo;
    private String host;
    private String name;

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }


    /**
     * Arguments are stored as given, without checks, so the ServerInfo reference is shared with
     * the caller.
     */
    public ServerEntry(String host, String name, ProtocolConstants.ConnectionType type, ServerInfo serverInfo) {
        this.host = host;
        this.name = name;
        this.type = type;
        this.serverInfo = serverInfo;
    }

}
