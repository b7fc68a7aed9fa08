// Stand-in for the TLS side of a secure (PIN-protected) display server: the server half of the
// client's TlsClient/SocketStream handshake, on BouncyCastle. TLS 1.3 with an external PSK,
// identity "Client_identity", key = Hex(PIN + "1A" x 16), TLS_CHACHA20_POLY1305_SHA256; no
// certificates. A client whose key does not match gets fatal alert illegal_parameter (47), the
// alert the client takes as "wrong PIN" (TlsClient.isFatalAlert, no reconnect).
package ph.dorrorex.stub;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsPSKExternal;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

final class PskTlsServer extends PSKTlsServer {
    static final byte[] IDENTITY = "Client_identity".getBytes(StandardCharsets.UTF_8);

    private final byte[] key;
    private short alertRaised = -1;

    /** key for a PIN as the client derives it (ClientIdentity.getPaddedPin, SocketStream). */
    static byte[] keyForPin(String pin) {
        return Hex.decode(pin + "1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A");
    }

    PskTlsServer(byte[] key) {
        this(new BcTlsCrypto(new SecureRandom()), key);
    }

    private PskTlsServer(BcTlsCrypto crypto, final byte[] key) {
        super(crypto, new TlsPSKIdentityManager() {
            // TLS 1.2 PSK suites only (the client's unused TLS1_2 branch)
            public byte[] getHint() {
                return null;
            }

            public byte[] getPSK(byte[] identity) {
                return Arrays.equals(identity, IDENTITY) ? key.clone() : null;
            }
        });
        this.key = key;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        return ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12);
    }

    @Override
    protected int[] getSupportedCipherSuites() {
        return new int[] {CipherSuite.TLS_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256};
    }

    /**
     * The offered identities are not looked at: the one fixed identity and key come back whatever
     * the client offers. BouncyCastle's own AbstractTlsServer returns null here, which offers no
     * external PSK.
     */
    @Override
    public TlsPSKExternal getExternalPSK(Vector identities) {
        // BouncyCastle checks the client's binder against this key; on a mismatch no PSK is selected
        return new BasicTlsPSKExternal(IDENTITY, getCrypto().createSecret(key.clone()));
    }

    @Override
    public TlsCredentials getCredentials() throws IOException {
        // In TLS 1.3 this is asked only when no offered PSK verified (wrong PIN or identity):
        // there are no certificates, so refuse the way the client expects for a wrong PIN.
        if (TlsUtils.isTLSv13(context)) {
            throw new TlsFatalAlert(AlertDescription.illegal_parameter, "PSK does not match the PIN");
        }
        return super.getCredentials();
    }

    @Override
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
        alertRaised = alertDescription;
    }

    /** Description of the last alert this side raised, -1 if none. */
    short getAlertRaised() {
        return alertRaised;
    }

    /** Runs the handshake on a socket's streams; the returned protocol carries the session streams. */
    static TlsServerProtocol accept(PskTlsServer server, java.io.InputStream in, java.io.OutputStream out)
            throws IOException {
        TlsServerProtocol protocol = new TlsServerProtocol(in, out);
        protocol.accept(server);
        return protocol;
    }
}
