package base.hubble.devices;

import java.io.Serializable;

/**
 * Element of a profile's device_settings list.
 */
public class DeviceSetting implements Serializable {
}
