package base.hubble.meapi.device;

import java.io.Serializable;

/**
 * Holds a single ping value, which is kept as a String.
 */
public class DeviceEnforcements implements Serializable
{
    String ping;

    /**
     * @return the ping
     */
    public String getPing()
    {
        return ping;
    }

    /**
     * @param ping the ping to set
     */
    public void setPing(String ping)
    {
        this.ping = ping;
    }
}
