/**
 * Shortcut to BluetoothManager.getInstance.
 */
public final class ResourceLoader
{
    public static BluetoothManager load(GameMenu menu, String playerName)
    {
        return BluetoothManager.getInstance(menu, playerName);
    }
}
