package ph.dorrorex.httpwww.dorrorex;

import java.io.Serializable;

public class ClientIdentity implements Serializable
{
    private final String identifier;
    private ProtocolConstants.TlsVersion clientType;
    private  String name = "";

    public String getIdentifier()
    {
        return this.identifier;
    }

    public ProtocolConstants.TlsVersion getClientType()
    {
        return this.clientType;
    }

    public String getPaddedName()
    {
        // An empty name gives an empty string, not the padding alone. A null name set through
        // setName throws here.
        if (this.name.isEmpty()) {
            return "";
        } else {
            String padding = "1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A";
            return this.name + padding;
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    ClientIdentity(ProtocolConstants.TlsVersion clientType) {
        this.clientType = clientType;
        // Every instance carries this same identifier.
        this.identifier = "Client_identity";
    }
}
