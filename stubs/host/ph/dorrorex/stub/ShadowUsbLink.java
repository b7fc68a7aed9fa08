// Stand-in for the USB cable and the Android Open Accessory link to the display server: a
// Robolectric shadow of UsbManager whose openAccessory returns a descriptor on a loopback socket
// connected to the stand-in server's USB listener (DisplayServer.usbPort), instead of Robolectric's
// plain temp file (analysis/usb.md section 6). Use with @Config(shadows = ShadowUsbLink.class) and
// ShadowUsbLink.connectTo(server). Needs --add-opens java.base/java.net and java.base/java.io.
package ph.dorrorex.stub;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbManager.class)
public class ShadowUsbLink extends ShadowUsbManager {
    private static volatile int port = -1;
    private static final List<Socket> links = new CopyOnWriteArrayList<>();

    /** Links openAccessory to this running server (its usbPort must be on). */
    public static void connectTo(DisplayServer server) {
        port = server.getUsbPort();
    }

    /** Links openAccessory to a USB listener port on this machine; -1 = Robolectric's default file. */
    public static void setPort(int usbPort) {
        port = usbPort;
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        // Once a port is set, the accessory argument is never looked at, so any accessory gets the
        // loopback link.
        if (port < 0) {
            return super.openAccessory(accessory);
        }
        try {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
            socket.setTcpNoDelay(true);
            links.add(socket); // kept reachable so the descriptor stays open
            return new ParcelFileDescriptor(descriptorOf(socket));
        } catch (IOException | ReflectiveOperationException e) {
            // Android's UsbManager returns null when the accessory cannot be opened, but this
            // shadow throws instead.
            throw new IllegalStateException("USB link to the stand-in server failed", e);
        }
    }

    /** The socket's own descriptor (Socket.impl -> SocketImpl.getFileDescriptor()). */
    static FileDescriptor descriptorOf(Socket socket) throws ReflectiveOperationException {
        Field impl = Socket.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        fd.setAccessible(true);
        return (FileDescriptor) fd.invoke(impl.get(socket));
    }

    /** Closes the app's end of every link (the server's end closes with DisplayServer.stop()). */
    public static void closeLinks() {
        for (Socket socket : links) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the app may have closed the descriptor already
            }
        }
        links.clear();
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        closeLinks();
        port = -1;
    }
}
