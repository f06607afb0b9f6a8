/*
 * Callbacks that NsdManager forwards from JmDNS when a service is added, removed or resolved.
 */
package jp.co.lorletia.tepraprint.sdk.nsd.service;

/**
 * Bonjourサービスの通知を受けるインターフェースです｡<br>
 */
public interface ServiceListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
