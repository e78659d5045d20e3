/*
 * Declares the operations for connecting to a traffic collector, pushing config, and reporting
 * traffic JSON.
 */
package app.traffic;

import trafficapi.TrafficConfig;

public interface TrafficTransport {
    void updateConfig(TrafficConfig trafficConfig);

    void connect(boolean autoReconnect, boolean useRemoteBridge);

    void reportTraffic(String jsonString, boolean isRemote);

    void reportTraffic(String jsonString);
}
