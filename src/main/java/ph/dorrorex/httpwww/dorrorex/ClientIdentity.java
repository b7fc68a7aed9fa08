package ph.dorrorex.httpwww.dorrorex;

import java.io.Serializable;

public class ClientIdentity implements Serializable
{
    private final String identifier;
    private ProtocolConstants.TlsVersion tlsVersion;
    private  String pin = "";

    public String getIdentifier()
    {
        return this.identifier;
    }

    public ProtocolConstants.TlsVersion getTlsVersion()
    {
        return this.tlsVersion;
    }

    public String getPaddedPin()
    {
        // An empty pin gives an empty string, not the padding alone. A null pin set through
        // setPin throws here.
        if (this.pin.isEmpty()) {
            return "";
        } else {
            String padding = "1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A";
            return this.pin + padding;
        }
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    ClientIdentity(ProtocolConstants.TlsVersion tlsVersion) {
        this.tlsVersion = tlsVersion;
        // Every instance carries this same identifier.
        this.identifier = "Client_identity";
    }
}
