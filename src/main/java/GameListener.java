/*
 * What BluetoothGameSession reports to: the names of the devices found (followed by one extra
 * entry), the link to a host it joined (null when that failed), and the link of a client that
 * joined its own service. Nothing in this version implements it.
 */
public interface GameListener {
	void onDevicesFound(String[] names);

	void onServerConnected(ByteLink link);

	void onClientConnected(ByteLink link);
}
