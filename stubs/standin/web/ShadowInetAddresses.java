// Robolectric shadow of android.net.InetAddresses: on the JVM the framework's numeric check resolves names, so "localhost" counted as an IP address; here only an address literal does, as on a device.
package standin.web;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InetAddresses.class)
public class ShadowInetAddresses {
    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
    }
}
