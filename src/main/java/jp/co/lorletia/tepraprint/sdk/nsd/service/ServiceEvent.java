/*
 * Wraps a JmDNS ServiceEvent so listeners read only its name, type and ServiceInfo, each fetched
 * from the wrapped event on every call.
 */
package jp.co.lorletia.tepraprint.sdk.nsd.service;

import javax.jmdns.ServiceInfo;

/**
 * JmDNSのサービスイベントを包むクラスです｡<br>
 */
public class ServiceEvent {

    private final javax.jmdns.ServiceEvent _event;

    public ServiceEvent(javax.jmdns.ServiceEvent event) {
        _event = event;
    }

    public String getName() {
        return _event.getName();
    }

    public String getType() {
        return _event.getType();
    }

    public ServiceInfo getInfo() {
        return _event.getInfo();
    }
}
