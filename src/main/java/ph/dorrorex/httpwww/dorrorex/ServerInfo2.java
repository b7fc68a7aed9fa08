package ph.dorrorex.httpwww.dorrorex;

/**
 * Fields are set only in the constructor. type is stored but has no getter here.
 */
class ServerInfo2 {
    private ProtocolConstants.ConnectionType type;
    private ServerInfo address;
    private String host;
    private String name;

    public ServerInfo getAddress() {
        return address;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }


    public ServerInfo2(String host, String name, ProtocolConstants.ConnectionType type, ServerInfo address) {
        this.host = host;
        this.name = name;
        this.type = type;
        this.address = address;
    }

}
