package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import k2.J0_2;
import k2.N_2;
import k2.P_2;
import k2.x0_2;

import n2.x_2;

/**
 * TLS client that offers one cipher suite chosen by the configured version and logs session ids.
 * It records whether one particular fatal alert arrived.
 */
class TlsClient extends N_2 {

    @Override
    public void D() {
        super.D();

        k2.V0_2 tlsSession = c.c();
        if( tlsSession != null ) {
            byte[] sessionID = tlsSession.c();
            String hex = p2.c_2.f( sessionID );
            // The same session id as the remembered session means the session was resumed.
            if( this.previousSession != null && o2.a_2.d( this.previousSession.c(), sessionID ) )
                Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient Resumed session: " + hex );
            else
                Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient Established session: " + hex );
            // Remembered so r() returns it.
            this.previousSession = tlsSession;
        }
    }

    @Override
    public int[] H() {
        // Exactly one suite is offered, and the choice depends only on whether the version is
        // TLS1_3.
        return new int[] {
                this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ? 4867 : 52396
        };
    }

    @Override
    public Hashtable I() throws IOException
    {
        Hashtable serverExtensions = x0_2.J( super.I() );
        x0_2.d( serverExtensions );
        return serverExtensions;
    }

    @Override
    public void J( P_2 negotiatedVersion )
    {
        super.J( negotiatedVersion );
        Log.d( "SA_NETWORK_CONNECTION","SAPSKTlsClient notifyServerVersion" );
    }

    @Override
    public P_2[] O() {
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_2 )
            return P_2.f.v();
        return this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ?
                P_2.g.c(P_2.f ) : P_2.g.c(P_2.f );
    }

    @Override
    public P_2[] i() {
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_2 )
            return P_2.f.v();
        return this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ?
                P_2.g.c(P_2.f )  : P_2.g.c(P_2.f );
    }

    public boolean isFatalAlert() {
        return this.fatalAlert;
    }

    @Override
    public
    void c( short alertLevel, short alertDescription )
    {
        Log.e( "SA_NETWORK_CONNECTION","SAPSKTlsClient received alert: " + k2.g_2.b( alertLevel ) + ", " + k2.f_2.b( alertDescription ) );
        // Set only for alert level 2 with description 47. Every later alert overwrites the flag,
        // so any other alert clears it.
        this.fatalAlert = alertLevel == 2 && alertDescription == 47;
    }

    @Override
    public
    void x( short alertLevel, short alertDescription, String alertMessage, Throwable cause )
    {
        Log.e( "SA_NETWORK_CONNECTION","SAPSKTlsClient raised alert: " + k2.g_2.b( alertLevel ) + ", " + k2.f_2.b( alertDescription ));
    }

    @Override
    public Vector y() {
        // Only TLS1_3 supplies an external PSK built from the identity; other versions keep the
        // base behaviour.
        if( this.tlsVersion == ProtocolConstants.TlsVersion.TLS1_3 ) {
            k2.h_2 externalPsk  = new k2.h_2(i.a(), new x_2(
                    (n2.f_2) b(), i.c()  ) );
            Vector dummy = new Vector();
            dummy.addElement(externalPsk );
            return dummy;
        } else {
            return super.y();
        }
    }

    @Override
    public k2.V0_2 r() {
        return this.previousSession;
    }

    TlsClient(k2.V0_2 session, J0_2 credentialFactory, n2.f_2 rand,
              ProtocolConstants.TlsVersion tlsVersion)
    {
        super(rand, credentialFactory);
        this.previousSession = session;
        this.tlsVersion = tlsVersion;
    }

    boolean fatalAlert = false;
    k2.V0_2 previousSession;
    ProtocolConstants.TlsVersion tlsVersion;
}
