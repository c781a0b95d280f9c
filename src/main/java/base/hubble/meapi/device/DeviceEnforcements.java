package base.hubble.meapi.device;

/**
 * Holds a single ping value, which is kept as a String.
 */
public class DeviceEnforcements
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
