/*
 * Robolectric shadow that replaces ServiceWorkerController.getInstance with a minimal controller,
 * so code touching service workers runs without a WebView. Every instance writes the last client
 * it is given to one static field.
 */
package live.chunshui.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's WebView, as far as Capacitor needs it: Robolectric has no WebView provider: ServiceWorkerController.getInstance() throws UnsupportedOperationException. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Volatile, so a test thread sees the client set during setup.
     */
    static volatile ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get no settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient c) {
                client = c;
            }
        };
    }
}
