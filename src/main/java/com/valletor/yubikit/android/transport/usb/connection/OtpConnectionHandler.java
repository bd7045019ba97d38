/*
 * Finds a USB interface on a device, claims it, and wraps it in an OTP, FIDO or smart card
 * connection chosen by classId. Case 0 and every classId other than 0 or 1 locate the interface
 * through getInterface, which matches the class and subclass given to the constructor. Case 1
 * instead takes the first HID interface with subclass 0. The FIDO and smart card paths then look
 * up interrupt or bulk endpoints on the claimed interface. The UsbDeviceConnection passed in must
 * already be open for this device, since every path claims the interface through it.
 */
package com.valletor.yubikit.android.transport.usb.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Pair;

import com.valletor.yubikit.core.YubiKeyConnection;

import java.io.IOException;
import java.util.Objects;

/**
 * Creates a YubiKeyConnection over USB. The kind of connection (OTP, FIDO or smart card)
 * is chosen by classId.
 */
public final class OtpConnectionHandler {

    /**
     * Class and subclass matched by getInterface, which only the classId 0 and default paths use.
     */
    public final int interfaceClass;
    public final int interfaceSubclass;
    public final int classId;

    public OtpConnectionHandler(final int interfaceClass, final int interfaceSubclass, final int classId) {
        this.classId = classId;
        this.interfaceClass = interfaceClass;
        this.interfaceSubclass = interfaceSubclass;
    }

    /**
     * Creates YubiKeyConnection.
     *
     * @param usbDevice     connected USB device
     * @param usbConnection created USB connection
     * @return YubiKeyConnection instance that connects via USB
     * @throws IOException When the interface can't be claimed
     */
    public final YubiKeyConnection createConnection(UsbDevice usbDevice, UsbDeviceConnection usbConnection) throws IOException {
        // 0: OTP, 1: FIDO over HID, otherwise: CCID smart card
        switch (classId) {
            case 0:
                // No matching interface is reported as IllegalStateException, whereas a failed
                // claim is an IOException.
                UsbInterface otpInterface = getInterface(usbDevice);
                if (otpInterface == null) {
                    throw new IllegalStateException("The connection type is not available via this transport");
                }
                // Passing true asks Android to detach any kernel driver holding the interface;
                // claimInterface returns false rather than throwing when the claim fails.
                if (!usbConnection.claimInterface(otpInterface, true)) {
                    throw new IOException("Unable to claim interface");
                }
                return new UsbOtpConnection(usbConnection, otpInterface);

            case 1:
                UsbInterface fidoInterface = null;
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    UsbInterface iface = usbDevice.getInterface(i);
                    // The first HID interface with subclass 0 wins; the constructor's
                    // interfaceClass and interfaceSubclass play no part here.
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && iface.getInterfaceSubclass() == 0) {
                        fidoInterface = iface;
                        break;
                    }
                }

                if (fidoInterface == null) {
                    throw new IllegalStateException("The connection type is not available via this transport");
                }
                if (!usbConnection.claimInterface(fidoInterface, true)) {
                    throw new IOException("Unable to claim interface");
                }
                UsbEndpoint usbEndpointIn = null;
                UsbEndpoint usbEndpointOut = null;
                // Only interrupt endpoints count, and if several share a direction the last one
                // scanned is kept.
                for (int i = 0; i < fidoInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = fidoInterface.getEndpoint(i);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            usbEndpointIn = endpoint;
                        } else {
                            usbEndpointOut = endpoint;
                        }
                    }
                }
                // Either missing endpoint throws NullPointerException, and by this point the
                // interface is already claimed.
                Objects.requireNonNull(usbEndpointIn);
                Objects.requireNonNull(usbEndpointOut);
                Pair<UsbEndpoint, UsbEndpoint> endpointPair = new Pair<>(usbEndpointIn, usbEndpointOut);
                return new UsbFidoConnection(usbConnection, fidoInterface);

            // Any classId other than 0 or 1, for example 2 or -1, lands here.
            default:
                UsbInterface ccidInterface = getInterface(usbDevice);
                if (ccidInterface == null) {
                    throw new IllegalStateException("The connection type is not available via this transport");
                }
                if (!usbConnection.claimInterface(ccidInterface, true)) {
                    throw new IOException("Unable to claim interface");
                }
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = ccidInterface.getEndpoint(i);
                    // Bulk endpoints are split by direction; as with FIDO, a later endpoint of the
                    // same direction replaces an earlier one.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            bulkIn = endpoint;
                        } else {
                            bulkOut = endpoint;
                        }
                    }
                }
                // Unlike the FIDO path, missing endpoints here raise IllegalStateException.
                if (bulkIn == null || bulkOut == null) {
                    throw new IllegalStateException("Missing CCID bulk endpoints");
                }
                Pair<UsbEndpoint, UsbEndpoint> bulk = new Pair<>(bulkIn, bulkOut);
                return new UsbSmartCardConnection(usbConnection, ccidInterface, bulk.first, bulk.second);
        }
    }

    /**
     * Returns the first interface whose class and subclass both equal the fields, or null when
     * none does. For example, with interfaceClass 11 and subclass 0 on a device whose interfaces
     * are 3/0 then 11/0, the loop skips index 0 and returns index 1.
     */
    public final UsbInterface getInterface(UsbDevice device) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface iface = device.getInterface(n);
            if (iface.getInterfaceClass() == interfaceClass &&
                    iface.getInterfaceSubclass() == interfaceSubclass) {
                return iface;
            }
        }
        return null;
    }
}
