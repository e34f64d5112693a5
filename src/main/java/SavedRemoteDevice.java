/*
 * Represents a saved device by its stored address and returns the stored name instead of asking
 * the device.
 */
import javax.bluetooth.RemoteDevice;

public final class SavedRemoteDevice extends RemoteDevice {
	private String name;

	public SavedRemoteDevice(BluetoothGameSession btsRef, String n, String addr) {
		super(addr);
		this.name = n;
	}

	public final String getFriendlyName(boolean alwaysAsk) {
		return this.name;
	}
}
