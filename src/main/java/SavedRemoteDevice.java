/*
 * Represents a saved device by its stored address and returns the stored name instead of asking
 * the device.
 */
import javax.bluetooth.RemoteDevice;

public final class SavedRemoteDevice extends RemoteDevice {
	private String name;

	public SavedRemoteDevice(BluetoothGameSession session, String name, String address) {
		super(address);
		this.name = name;
	}

	public final String getFriendlyName(boolean alwaysAsk) {
		return this.name;
	}
}
