/*
 * Wraps one TCP connection to a configured host and port. Depending on the identity's TLS version,
 * it uses either plain data streams or a TLS-PSK session built with Bouncy Castle. configure must
 * run before connect, and connect must run before send or receive. Each of these methods branches
 * on the same TLS version to pick the plain or the secure stream pair. Failures are logged and
 * reported as false instead of thrown. hasFatalAlert lets callers check whether the TLS client
 * flagged the alert it treats as fatal.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;

class SocketStream
{
    public boolean connect()
    {
        boolean ok = true;

        try
        {
            if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() )
            {
                socket = new Socket();
                // Throws, and so makes connect return false, if the connection does not complete
                // within connectTimeoutMs.
                socket.connect( new InetSocketAddress( host, port ), connectTimeoutMs);
                socket.setTcpNoDelay( true );
                // Weights low latency above connection time and bandwidth.
                socket.setPerformancePreferences( 0, 1, 0 );
                socket.setTrafficClass( 224 );
                plainOutput = new DataOutputStream( socket.getOutputStream() );
                plainInput = new DataInputStream( socket.getInputStream() );
            }
            else
            {
                SecureRandom secureRand = new SecureRandom();
                // The padded PIN is hex-decoded into the raw pre-shared key bytes; a PIN that is
                // not valid hex throws here, and connect returns false.
                BasicTlsPSKIdentity pskIdentity = new BasicTlsPSKIdentity(identity.getIdentifier(), Hex.decode( identity.getPaddedPin() ));

                socket = new Socket();
                socket.setTcpNoDelay( true );
                socket.setPerformancePreferences( 0, 1, 0 );
                socket.setTrafficClass( 224 );

                socket.connect( new InetSocketAddress( host, port ), connectTimeoutMs);
                BufferedInputStream bufferedInputStream = new BufferedInputStream( socket.getInputStream() );
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( socket.getOutputStream() );

                // The blocking client protocol runs the handshake over buffered socket streams;
                // keySession.connect below returns only after the handshake completes, or throws.
                TlsClientProtocol keySession = new TlsClientProtocol( bufferedInputStream, bufferedOutputStream);
                // A null session means no earlier session is offered for resumption. tlsClient is
                // kept in a field so hasFatalAlert can read its alert state even after a failed
                // handshake.
                tlsClient = new TlsClient( null, pskIdentity, new BcTlsCrypto( secureRand ), identity.getTlsVersion() );
                keySession.connect( tlsClient );

                secureOutput = keySession.getOutputStream();
                secureInput = keySession.getInputStream();
            }
        }
        catch( Exception error )
        {
            Log.e( "SA_NETWORK_CONNECTION", error.toString() );
            ok = false;
        }

        return ok;
    }

    public void close()
    {
        try
        {
            if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() )
            {
                if( plainInput != null )
                {
                    // Input is shut down at the socket before its stream closes. On the output
                    // side, the stream is flushed first so buffered bytes go out before the
                    // shutdown.
                    if( !socket.isInputShutdown() )
                        socket.shutdownInput();

                    plainInput.close();
                }

                if( null != plainOutput )
                {
                    plainOutput.flush();

                    if( !socket.isOutputShutdown() )
                        socket.shutdownOutput();

                    plainOutput.close();
                }
            }
            else
            {
                if( null != secureInput )
                {
                    if( !socket.isInputShutdown() )
                        socket.shutdownInput();

                    secureInput.close();
                }

                if( null != secureOutput )
                {
                    secureOutput.flush();

                    if( !socket.isOutputShutdown() )
                        socket.shutdownOutput();

                    secureOutput.close();
                }
            }
            // The socket is closed last, even when no stream was created. An exception in any
            // earlier step skips the remaining steps and is only logged.
            if( null != this.socket )
                this.socket.close();
        }
        catch( Exception error )
        {
            Log.e( "SA_NETWORK_CONNECTION", error.toString() );
        }
    }

    public void configure( String host, int port, ClientIdentity identity )
    {
        this.host = host;
        this.port = port;
        this.identity = identity;
    }

    public String getHost()
    {
        return this.host;
    }

    public boolean hasFatalAlert()
    {
        // Always false on the plain path, because tlsClient is set only when TLS is used.
        if( this.tlsClient != null )
            return this.tlsClient.isFatalAlert();
        else
            return false;
    }

    /**
     * Blocks until data.length bytes have arrived, or returns false. An empty array returns
     * true at once.
     */
    public boolean receive( byte[] data )
    {
        // Returns false when the stream for the current mode is missing, for example before
        // connect or after a failed connect.
        if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() && null == plainInput )
            Log.e( "SA_NETWORK_CONNECTION","SANetSocketStream.Send failed! null == m_DataInputStream!");
        else
        {
            if( ProtocolConstants.TlsVersion.None != identity.getTlsVersion() && null == secureInput )
                Log.e( "SA_NETWORK_CONNECTION","SANetSocketStream.Send failed! null == m_SecureDataInputStream!");
            else
            {
                try
                {
                    int nBytesSoFar;
                    int nBytes;
                    // Each pass asks for the remaining bytes at the current offset. For example, a
                    // 16-byte array filled by reads of 10 and then 6 bytes ends with nBytesSoFar
                    // at 16 and returns true.
                    for( nBytesSoFar = 0; nBytesSoFar < data.length; nBytesSoFar += nBytes )
                    {
                        int nBytesWill = data.length - nBytesSoFar;
                        if( nBytesSoFar < 0 )
                            return false;

                        if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() )
                        {
                            nBytes = plainInput.read( data, nBytesSoFar, nBytesWill );
                        }
                        else
                        {
                            nBytes = secureInput.read( data, nBytesSoFar, nBytesWill );
                        }

                        // A zero-byte read ends the attempt with false; bytes already placed in
                        // data are left there.
                        if( 0 == nBytes )
                        {
                            return false;
                        }
                    }

                    return true;
                }
                catch( IOException error )
                {
                    Log.e( "SA_NETWORK_CONNECTION", error.toString() );
                }
            }
        }

        return false;
    }

    public boolean send( byte[] data )
    {
        if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() && null == plainOutput )
        {
            Log.e( "SA_NETWORK_CONNECTION","SANetSocketStream.Send failed! null == m_DataOutputStream!");
        }
        else
        {
            if( ProtocolConstants.TlsVersion.None != identity.getTlsVersion() && null == secureOutput )
            {
                Log.e( "SA_NETWORK_CONNECTION","SANetSocketStream.Send failed! null == m_SecureDataOutputStream!");
            }
            else
            {
                try
                {
                    if( ProtocolConstants.TlsVersion.None == identity.getTlsVersion() )
                    {
                        int nBytes = 0;
                        int nOffset = 0;
                        while( nBytes < data.length )
                        {
                            plainOutput.write( data, nOffset, data.length );
                            // size() is the running total of bytes written to the stream
                            nBytes = plainOutput.size();

                            if( 0 == nBytes )
                                return false;

                            nOffset = data.length - nBytes - 1;
                        }
                    }
                    else
                    {
                        // The TLS stream takes the whole array in a single write.
                        secureOutput.write( data );
                    }

                    return true;
                }
                catch( IOException error )
                {
                    Log.e( "SA_NETWORK_CONNECTION", error.toString() );
                }
            }
        }

        return false;
    }

    private String host;
    private int port;
    private Socket socket = null;
    private DataOutputStream plainOutput = null;
    private DataInputStream plainInput = null;
    private OutputStream secureOutput = null;
    private InputStream secureInput = null;
    /**
     * Shared by every instance: the connect timeout in milliseconds.
     */
    private static int connectTimeoutMs = 5000;
    private ClientIdentity identity;
    private TlsClient tlsClient;
}
