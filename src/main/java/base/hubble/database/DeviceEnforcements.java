/*
 * Persists an enforcement setting, the ping value, as an ActiveAndroid row copied from the
 * serialized enforcements object.
 */
package base.hubble.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DeviceEnforcements")
public class DeviceEnforcements extends Model {

    @Column(name = "ping")
    public String ping;

    public DeviceEnforcements() {
    }

    /**
     * A null source gives a row whose ping stays null; that row can still be saved.
     */
    public DeviceEnforcements(base.hubble.meapi.device.DeviceEnforcements serializedDeviceEnforcements) {
        if(serializedDeviceEnforcements != null) {
            ping = serializedDeviceEnforcements.getPing();
        }
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }
}
