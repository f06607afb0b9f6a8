/*
 * Searches for Bonjour services through one JmDNS instance bound to the address given at
 * construction. Each app-side ServiceListener is wrapped once in a JmDNS listener that turns every
 * JmDNS event into a ServiceEvent and passes it on. The map from app listener to wrapper lets
 * removeServiceListener find the same object that was registered. Listener add and remove are
 * synchronized on the manager, while the request, unregister and close calls go straight to JmDNS.
 * After close the manager should not be used again.
 */
package jp.co.lorletia.tepraprint.sdk.nsd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;

import jp.co.lorletia.tepraprint.sdk.nsd.service.ServiceEvent;
import jp.co.lorletia.tepraprint.sdk.nsd.service.ServiceListener;

/**
 * JmDNSでBonjourサービスを検索するクラスです｡<br>
 */
public class NsdManager {

    /**
     * Created once in the constructor and shared by every call until close.
     */
    private final JmDNS _jmdns;
    /** listenerごとのJmDNS listener */
    private final Map<ServiceListener, javax.jmdns.ServiceListener> _listeners = new HashMap<ServiceListener, javax.jmdns.ServiceListener>();

    /**
     * An IOException from JmDNS.create propagates, so a manager never exists without its JmDNS
     * instance.
     */
    public NsdManager(InetAddress address) throws IOException {
        _jmdns = JmDNS.create(address);
    }

    public synchronized void addServiceListener(String type, final ServiceListener listener) {
        javax.jmdns.ServiceListener jmdnsListener = _listeners.get(listener);
        // The wrapper is made only on the first add for a listener and reused afterwards, so the
        // same listener added for two service types registers the same JmDNS object for both.
        if (jmdnsListener == null) {
            jmdnsListener = new javax.jmdns.ServiceListener() {
                @Override
                public void serviceAdded(javax.jmdns.ServiceEvent event) {
                    listener.serviceAdded(new ServiceEvent(event));
                }

                @Override
                public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                    listener.serviceRemoved(new ServiceEvent(event));
                }

                @Override
                public void serviceResolved(javax.jmdns.ServiceEvent event) {
                    listener.serviceResolved(new ServiceEvent(event));
                }
            };
            _listeners.put(listener, jmdnsListener);
        }
        // Runs even when the wrapper already existed, which is how one listener is added for a
        // further service type.
        _jmdns.addServiceListener(type, jmdnsListener);
    }

    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener jmdnsListener = _listeners.get(listener);
        // A listener that was never added does nothing here; the map entry stays after removal, so
        // a later add reuses the same wrapper.
        if (jmdnsListener != null) {
            _jmdns.removeServiceListener(type, jmdnsListener);
        }
    }

    public void requestServiceInfo(String type, String name, long timeout) {
        _jmdns.requestServiceInfo(type, name, timeout);
    }

    public void unregisterAllServices() {
        _jmdns.unregisterAllServices();
    }

    public void close() {
        // An IOException from closing is ignored, and close returns normally either way.
        try {
            _jmdns.close();
        } catch (IOException e) {
        }
    }
}
