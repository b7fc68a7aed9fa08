/*
 * A Bouncy Castle PSK client configured by the app's TLS version setting. It offers one cipher
 * suite and protocol versions chosen from that setting, adds encrypt-then-MAC, and under TLS1_3
 * supplies the identity's key as an external PSK. After each handshake it logs whether the session
 * was resumed and keeps the session for the next resumption attempt. It records whether the last
 * received alert matched the one pair it treats as fatal.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.AlertLevel;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsPSKIdentity;
import org.bouncycastle.tls.TlsSession;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsSecret;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

class TlsClient extends PSKTlsClient {

    @Override
    public void notifyHandshakeComplete() throws IOException {
        super.notifyHandshakeComplete();

        // When the session is null, nothing is logged or remembered.
        TlsSession tlsSession = context.getSession();
        if( tlsSession != null ) {
            byte[] sessionID = tlsSession.getSessionID();
            String hex = Hex.toHexString( sessionID );
            if( this.previousSession != null && Arrays.areEqual( this.previousSession.getSessionID(), sessionID ) )
                Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient Resumed session: " + hex );
            else
                Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient Established session: " + hex );
            // Remembered so getSessionToResume() returns it.
            this.previousSession = tlsSession;
        }
    }

    @Override
    public int[] getSupportedCipherSuites() {
        // Exactly one cipher suite is offered, chosen by whether the setting is TLS1_3.
        return new int[] {
                this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ? 4867 : 52396
        };
    }

    @Override
    public Hashtable getClientExtensions() throws IOException
    {
        Hashtable serverExtensions = TlsExtensionsUtils.ensureExtensionsInitialised( super.getClientExtensions() );
        // Adds the encrypt-then-MAC extension to whatever extensions the base client builds.
        TlsExtensionsUtils.addEncryptThenMACExtension( serverExtensions );
        return serverExtensions;
    }

    @Override
    public void notifyServerVersion( ProtocolVersion negotiatedVersion ) throws IOException
    {
        super.notifyServerVersion( negotiatedVersion );
        Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient notifyServerVersion" );
    }

    @Override
    public ProtocolVersion[] getSupportedVersions() {
        // TLS1_2 offers only 1.2; every other setting, including TLS1_3, offers 1.3 down to 1.2.
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_2 )
            return ProtocolVersion.TLSv12.only();
        return this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ?
                ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12 ) : ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12 );
    }

    @Override
    public ProtocolVersion[] getProtocolVersions() {
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_2 )
            return ProtocolVersion.TLSv12.only();
        return this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ?
                ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12 )  : ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12 );
    }

    public boolean isFatalAlert() {
        return this.fatalAlert;
    }

    @Override
    public
    void notifyAlertReceived( short alertLevel, short alertDescription )
    {
        Log.e( "SA_NETWORK_CONNECTION","SAPSKTlsClient received alert: " + AlertLevel.getText( alertLevel ) + ", " + AlertDescription.getText( alertDescription ) );
        // Each received alert overwrites the flag, so it reflects only the latest alert and is
        // true only for the one level and description pair tested here.
        this.fatalAlert = alertLevel == 2 && alertDescription == 47;
    }

    @Override
    public
    void notifyAlertRaised( short alertLevel, short alertDescription, String alertMessage, Throwable cause )
    {
        Log.e( "SA_NETWORK_CONNECTION","SAPSKTlsClient raised alert: " + AlertLevel.getText( alertLevel ) + ", " + AlertDescription.getText( alertDescription ));
    }

    @Override
    public Vector getExternalPSKs() {
        // Under TLS1_3, the identity and key are wrapped as an external PSK; other versions use
        // the base class's handling.
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ) {
            BasicTlsPSKExternal externalPsk  = new BasicTlsPSKExternal(pskIdentity.getPSKIdentity(), new BcTlsSecret(
                    (BcTlsCrypto) getCrypto(), pskIdentity.getPSK()  ) );
            Vector dummy = new Vector();
            dummy.addElement(externalPsk );
            return dummy;
        } else {
            return super.getExternalPSKs();
        }
    }

    @Override
    public TlsSession getSessionToResume() {
        // Null for the first handshake when the client is built with a null session, as
        // SocketStream.connect does; after a handshake, it is the last session established.
        return this.previousSession;
    }

    TlsClient(TlsSession session, TlsPSKIdentity credentialFactory, BcTlsCrypto rand,
              ProtocolConstants.TlsVersion tlsVersion)
    {
        super(rand, credentialFactory);
        this.previousSession = session;
        this.tlsVersion = tlsVersion;
    }

    boolean fatalAlert = false;
    TlsSession previousSession;
    ProtocolConstants.TlsVersion tlsVersion;
}
