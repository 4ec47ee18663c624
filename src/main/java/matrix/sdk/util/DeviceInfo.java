/*
 * Plain holder for a device's udid and type; both are null until assigned.
 */
package matrix.sdk.util;

public class DeviceInfo {
	public String udid;
	public String deviceType;
}
