package base.hubble.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Model class for Datastore
 */
@Table(name = "DeviceLocation")
public class DeviceLocation extends Model {

    @Column(name = "remoteIP")
    public String remoteIP;

    @Column(name = "remotePort1")
    public String remotePort1;

    @Column(name = "localIP")
    public String localIP;

    @Column(name = "localPort1")
    public String localPort1;

    public DeviceLocation() {
    }

    /**
     * A null source leaves all four fields null, so every getter falls back to its default.
     */
    public DeviceLocation(base.hubble.devices.DeviceLocation serializedDeviceLocation) {
        if(serializedDeviceLocation != null) {
            remoteIP = serializedDeviceLocation.getRemoteIp();
            remotePort1 = serializedDeviceLocation.getRemotePort1();
            localIP = serializedDeviceLocation.getLocalIp();
            localPort1 = serializedDeviceLocation.getLocalPort1();
        }
    }

    public String getRemoteIp() {
        return remoteIP==null?"0.0.0.0":remoteIP;
    }

    /**
     * Passing null here brings the default back on the next read.
     */
    public void setRemoteIp(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getRemotePort1() {
        return remotePort1==null?"6667":remotePort1;
    }

    public void setRemotePort1(String remotePort1) {
        this.remotePort1 = remotePort1;
    }

    public String getLocalIp() {
        return localIP==null?"0.0.0.0":localIP;
    }

    public void setLocalIp(String localIP) {
        this.localIP = localIP;
    }

    public String getLocalPort1() {
        return localPort1==null?"80":localPort1;
    }

    public void setLocalPort1(String localPort1) {
        this.localPort1 = localPort1;
    }
}
