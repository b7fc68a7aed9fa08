/*
 * Mutable holder for one chosen ServerInfo, plus two public flags, connected and discovering, both
 * starting false.
 */
package ph.dorrorex.httpwww.dorrorex;

class ServerHolder {
    private ServerInfo server;
    public boolean connected = false;
    public boolean discovering = false;

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public ServerInfo getServer() {
        return this.server;
    }
}
