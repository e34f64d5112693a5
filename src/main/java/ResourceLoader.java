/**
 * Shortcut to BluetoothManager.getInstance.
 */
public final class ResourceLoader
{
    public static BluetoothManager load(GameMenu menu, String serviceUuid)
    {
        // Passes both arguments through unchanged and returns the result directly.
        return BluetoothManager.getInstance(menu, serviceUuid);
    }
}
