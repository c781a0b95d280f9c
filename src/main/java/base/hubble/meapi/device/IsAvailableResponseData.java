/*
 * Read-only availability result for a device. getDeviceID returns the registration_id value, and
 * isAvailable reads false when the field is unset.
 */
package base.hubble.meapi.device;

public class IsAvailableResponseData
{
    private String registration_id;
    private String details;
    private boolean is_available;

    public String getDeviceID()
    {
        return registration_id;
    }

    public String getDetails()
    {
        return details;
    }

    public boolean isAvailable()
    {
        return is_available;
    }

}
