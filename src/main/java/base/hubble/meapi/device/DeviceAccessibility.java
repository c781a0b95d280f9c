/*
 * A plain class that declares no fields or methods of its own.
 */
package base.hubble.meapi.device;

public class DeviceAccessibility {
}
