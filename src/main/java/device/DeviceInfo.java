/*
 * Immutable holder of the device id that a lease is checked against.
 */
package device;

/**
 * Identifies the device a lease is bound to.
 */
public final class DeviceInfo {
    private final String deviceId;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }
}
