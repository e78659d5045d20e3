/*
 * Binds to TrafficTransportService and forwards traffic JSON reports to it over Binder. connect
 * starts the bind once. When the connection callback arrives, remote holds either the in-process
 * implementation or a proxy wrapping the binder, and it is cleared again on disconnect. Both
 * reportTraffic overloads read remote once and drop the report while it is null, so calls made
 * before the connection arrives or after it drops are lost. updateConfig starts the shared
 * collector when the config is enabled.
 */
package app.traffic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import apm.ApmContext;
import collector.TrafficCollector;
import com.bytedance.apm6.traffic.TrafficTransportService;
import logging.ApmLogger;
import remote.RemoteTrafficTransport;
import service.ServiceRegistry;
import trafficapi.TrafficApi;
import trafficapi.TrafficConfig;

public final class TrafficServiceClient implements TrafficTransport {
    /**
     * Null until onServiceConnected sets it, and reset to null by onServiceDisconnected.
     */
    public RemoteTrafficTransport remote;
    /**
     * Guards connect so that the service is bound only once.
     */
    public boolean bound = false;
    public final TrafficServiceConnection connection = new TrafficServiceConnection();

    private class TrafficServiceConnection implements ServiceConnection {
        private TrafficServiceConnection() {
        }

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            RemoteTrafficTransport transport;
            int transactionId = RemoteTrafficTransport.Stub.transactionId;
            // A null binder leaves remote null, so the report methods keep dropping calls.
            if (iBinder == null) {
                transport = null;
            } else {
                // Use the local implementation when bound in-process, otherwise wrap the binder in a proxy
                IInterface queryLocalInterface = iBinder.queryLocalInterface("com.bytedance.apm6.traffic.ITrafficTransportInterface");
                if (queryLocalInterface == null || !(queryLocalInterface instanceof RemoteTrafficTransport)) {
                    RemoteTrafficTransport.Stub.Proxy stub = new RemoteTrafficTransport.Stub.Proxy();
                    stub.remote = iBinder;
                    transport = stub;
                } else {
                    transport = (RemoteTrafficTransport) queryLocalInterface;
                }
            }
            TrafficServiceClient.this.remote = transport;
            if (ApmContext.debug) {
                ApmLogger.d("APM-Traffic-Detail", "onServiceConnected :" + (TrafficServiceClient.this.remote != null));
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            TrafficServiceClient.this.remote = null;
        }
    }

    @Override // app.traffic.TrafficTransport
    public final void reportTraffic(String jsonString, boolean isRealRemote) {
        // Read once into a local so the null check and the call use the same reference, even if a
        // callback clears the field in between.
        RemoteTrafficTransport remote = this.remote;
        if (remote == null) {
            return;
        }
        try {
            remote.reportTraffic(jsonString, isRealRemote);
        } catch (RemoteException unused) {
        }
    }

    @Override // app.traffic.TrafficTransport
    public final void updateConfig(TrafficConfig trafficConfig) {
        if (ApmContext.debug) {
            ApmLogger.d("APM-Traffic-Detail", "SubCollector updateConfig: " + trafficConfig.enabled);
        }
        // A disabled config does nothing here; the collector is not stopped.
        if (trafficConfig.enabled) {
            TrafficCollector.Holder.INSTANCE.collector.start();
        }
    }

    @Override // app.traffic.TrafficTransport
    public final void connect(boolean autoReconnect, boolean useRemotePlugin) {
        if (this.bound) {
            return;
        }
        // Set before binding, so a second call returns at once.
        this.bound = true;
        ServiceRegistry.getService(TrafficApi.class);
        int serviceFlag = TrafficTransportService.b;
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
        // running.
        ApmContext.context.bindService(new Intent(ApmContext.context, TrafficTransportService.class), this.connection, 1);
    }

    @Override // app.traffic.TrafficTransport
    public final void reportTraffic(String jsonString) {
        RemoteTrafficTransport remote = this.remote;
        if (remote == null) {
            return;
        }
        // A RemoteException is ignored, and this report is dropped.
        try {
            remote.reportTraffic(jsonString);
        } catch (RemoteException unused) {
        }
    }
}
