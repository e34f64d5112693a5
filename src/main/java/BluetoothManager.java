/*
 * Finds nearby devices that offer one game service over the Bluetooth serial port profile,
 * connects to one as a client or waits for clients as a server, and remembers up to ten devices it
 * has joined in a record store. The public calls startInquiry, connectToDevice, startServer and
 * cancelInquiry only prepare work and change the shared state field. A single worker thread,
 * started by initBluetooth, polls that state every 100 ms, finishes the job and hands labels or
 * links back through the GameMenu callback. Stack callbacks write inquiryStatus, searchStatus,
 * serviceFound and the vectors that the worker reads, and -1 in a status field means the operation
 * is still running.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BluetoothManager
        implements DiscoveryListener, Runnable {

    /**
     * State codes for the worker loop. State 0 means idle, and the loop does nothing until a
     * public call sets one of these codes.
     */
    private final static int BT_INQUIRY = 1;
    private final static int BT_SEARCH_SERVICE = 2;
    private final static int BT_WAIT_CONNECTION = 3;


    private LocalDevice localDevice;
    private StreamConnectionNotifier serverNotifier;
    private DiscoveryAgent discoveryAgent;
    private byte state;

    /**
     * Both are set to -1 while an inquiry or service search runs. The stack callbacks overwrite
     * them with completion codes, which the worker polls.
     */
    private int inquiryStatus;
    private int searchStatus;
    private boolean serviceFound;
    /**
     * foundDevices holds devices confirmed to offer the service, and storedDevices wraps
     * remembered entries. currentList points at whichever list the last menu was built from, so
     * the index given to connectToDevice refers to that menu.
     */
    private Vector foundDevices;
    private Vector storedDevices;
    private Vector currentList;
    /**
     * Every device the current inquiry reported, each kept once. It is emptied after all of them
     * have been probed for the service.
     */
    private Vector discoveredDevices;
    private Vector serviceRecords;
    /**
     * Labels for the found devices plus one extra trailing entry, passed to callback.setLabels.
     */
    private String[] deviceNames;
    private static BluetoothManager instance;
    private GameMenu callback;
    private Thread worker;
    private String selectedName;
    /**
     * Name and address of the device being joined, written to storage only after its connection
     * opens.
     */
    private String selectedAddress;

    private RecordStore recordStore;
    /**
     * Parallel arrays of ten slots: index i in both arrays describes one remembered device, and
     * null marks an empty slot.
     */
    private String[] storedNames = new String[10];
    private String[] storedAddresses = new String[10];

    /**
     * Attribute ids requested in every service search. startServer also sets attrIds[0] on the
     * local service record to an empty data sequence.
     */
    public static final int[] attrIds = {22326};
    public static final DataElement emptySequence =
            new DataElement(DataElement.DATSEQ);

    public static UUID serviceUuid;
    public static UUID[] serviceUuids;


    /**
     * Server URL built in initBluetooth from the service UUID and opened by startServer.
     */
    public static String connectionUrl;

    /**
     * callback and uuidStr are only used when a new instance is built. Later calls with other
     * arguments get the existing instance unchanged.
     */
    public static BluetoothManager getInstance(GameMenu callback, String uuidStr) {
        // A setup that failed before the worker started is tried again on the next call
        if ((instance == null) || (instance.worker == null)) {
            instance = new BluetoothManager();
            instance.callback = callback;
            instance.initBluetooth(uuidStr);
        }
        return instance;
    }

    /**
     * Stored devices are loaded first, so they are available even if the radio setup then fails.
     * Any exception leaves worker null, which makes getInstance build a fresh instance next time.
     */
    private void initBluetooth(String uuidStr) {
        try {
            loadStoredDevices();
            // The false argument makes the string parse as a full 128-bit UUID rather than a short
            // one.
            serviceUuid = new UUID(uuidStr, false);
            serviceUuids = new UUID[1];
            serviceUuids[0] = serviceUuid;
            StringBuffer sb = new StringBuffer();
            sb.append("btspp://localhost:").append(serviceUuid.toString()).append(";name=").append("BTGame").append(";authorize=false");
            connectionUrl = sb.toString();
            state = 0;

            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();

            foundDevices = new Vector();
            storedDevices = new Vector();
            discoveredDevices = new Vector();
            serviceRecords = new Vector();
            // General discoverable mode lets other devices' inquiries find this one.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            // The worker is started last, so a non-null worker means every earlier step succeeded.
            worker = new Thread(this);
            worker.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // indexOf uses RemoteDevice equality, so repeated reports of the same device during one
        // inquiry add it only once.
        if (discoveredDevices.indexOf(remoteDevice) == -1) {
            discoveredDevices.addElement(remoteDevice);
        }
    }

    public final void inquiryCompleted(int discType) {
        inquiryStatus = discType;
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        searchStatus = respCode;
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Records from several callbacks accumulate, and serviceFound turns true only when at
        // least one record actually arrives.
        if (servRecord != null) {
            for (int i = 0; i < servRecord.length; i++) {
                serviceFound = true;
                serviceRecords.addElement(servRecord[i]);
            }
        }
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            switch (state) {
                case BT_INQUIRY:
                    if ((deviceNames != null) && (deviceNames.length > 1)) {
                        callback.setLabels(deviceNames);
                        state = 0;
                    }

                    // Service probing starts only after the inquiry has finished, whether it
                    // completed normally or with an error.
                    if ((inquiryStatus == DiscoveryListener.INQUIRY_COMPLETED) || (inquiryStatus == DiscoveryListener.INQUIRY_ERROR)) {
                        // Probe every discovered device for the game service, one at a time
                        for (int i = 0; i < discoveredDevices.size(); i++) {
                            try {
                                // searchStatus is reset before each search so the wait loop below
                                // blocks until serviceSearchCompleted reports on this device. If
                                // searchServices throws, the error code ends the wait at once.
                                searchStatus = -1;
                                serviceFound = false;
                                discoveryAgent.searchServices(attrIds, serviceUuids,
                                        (RemoteDevice) discoveredDevices.elementAt(i),
                                        this);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                searchStatus = DiscoveryListener.SERVICE_SEARCH_ERROR;
                            }
                            while (searchStatus == -1) {
                                try {
                                    Thread.sleep(10);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // A device counts as found only if its search completed and returned
                            // at least one record.
                            if ((searchStatus == DiscoveryListener.SERVICE_SEARCH_COMPLETED) && serviceFound) {
                                foundDevices.addElement(discoveredDevices.elementAt(i));
                            }
                        }
                        if (foundDevices.size() > 0) {
                            // For example, two found devices give a three-entry array: both names,
                            // then the extra label at index 2. With none found, deviceNames stays
                            // null and setLabels receives null.
                            deviceNames = new String[foundDevices.size() + 1];
                            for (int i = 0; i < foundDevices.size(); i++) {
                                deviceNames[i] = getDeviceName((RemoteDevice) foundDevices.elementAt(i));
                            }
                            deviceNames[foundDevices.size()] = "\u5237\u65b0";
                        }
                        discoveredDevices.removeAllElements();
                        callback.setLabels(deviceNames);
                        state = 0;
                    }
                    break;
                case BT_SEARCH_SERVICE:
                    // Waits until the search started by connectToDevice has ended.
                    if (searchStatus != -1) {
                        String url = null;
                        StreamConnection conn = null;
                        if ((searchStatus == DiscoveryListener.SERVICE_SEARCH_COMPLETED) && serviceFound) {
                            for (int i = 0; i < serviceRecords.size(); i++) {
                                // Records are tried in order, each asking for a URL with no
                                // authentication or encryption and without requiring the master
                                // role.
                                url = ((ServiceRecord) serviceRecords.elementAt(i)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                                if ((url != null) && (url.length() > 0)) {
                                    try {
                                        conn = (StreamConnection) Connector.open(url);
                                        callback.setLink(ByteLink.create(conn,
                                                conn.openDataInputStream(),
                                                conn.openDataOutputStream()));
                                        // The device is stored only after a successful open. break
                                        // leaves the record loop with conn still non-null.
                                        saveDevice(selectedName, selectedAddress);
                                        break;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A failed open closes any partial connection and resets
                                        // conn to null, so the check below reports failure unless
                                        // a later record succeeds.
                                        if (conn != null) {
                                            try {
                                                conn.close();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                            conn = null;
                                        }
                                    }
                                }
                            }
                            // No record's connection opened
                            if (conn == null) {
                                callback.setLink(null);
                            }
                        } else {
                            callback.setLink(null);
                        }
                        // Returns to idle whatever the outcome, so the next request can start.
                        state = 0;
                    }
                    break;
                case BT_WAIT_CONNECTION:
                    try {
                        // acceptAndOpen blocks the worker until a client joins. The state stays
                        // BT_WAIT_CONNECTION, so after each link is attached the loop accepts
                        // again. When the call throws, the state returns to idle.
                        StreamConnection conn = serverNotifier.acceptAndOpen();
                        callback.attach(ByteLink.create(conn,
                                    conn.openDataInputStream(),
                                    conn.openDataOutputStream()));
                    } catch (Exception ex) {
                        state = 0;
                        continue;
                    }
                    break;
            }
        }
    }

    /**
     * The notifier must exist before getRecord can return its service record. The state is set
     * last so the worker only accepts once the notifier is open, and any exception reaches the
     * caller with the state unchanged.
     */
    public final void startServer() throws Exception {
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        serverNotifier = (StreamConnectionNotifier) Connector.open(connectionUrl);
        ServiceRecord record = localDevice.getRecord(serverNotifier);
        record.setAttributeValue(attrIds[0], emptySequence);
        state = BT_WAIT_CONNECTION;
    }

    public final String[] getStoredDeviceNames() {
        // The list is rebuilt on each call from the occupied slots. Each address is wrapped in a
        // RemoteDevice subclass that returns the saved name instead of asking the remote device.
        storedDevices.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            if (storedAddresses[i] != null) {
                final int index = i;
                storedDevices.addElement(new RemoteDevice(storedAddresses[index]) {
                    private String deviceName = storedNames[index];

                    public final String getFriendlyName(boolean alwaysAsk) {
                        return deviceName;
                    }
                });
            }
        }

        // Returns null when no slot is used. Otherwise it returns the names plus a trailing extra
        // label and makes the stored list current for connectToDevice.
        if (storedDevices.size() > 0) {
            String[] names = new String[storedDevices.size() + 1];
            for (int i = 0; i < storedDevices.size(); ++i) {
                names[i] = storedNames[i];
            }
            names[storedDevices.size()] = "\u67e5\u627e\u65b0\u8bbe\u5907";
            currentList = storedDevices;
            return names;
        } else {
            return null;
        }
    }

    public final void startInquiry() throws Exception {
        // The found list becomes current and is cleared first, so labels from a previous inquiry
        // cannot mix with new results.
        currentList = foundDevices;
        deviceNames = null;
        foundDevices.removeAllElements();
        // Reset before the inquiry starts, so a quick inquiryCompleted keeps its code
        inquiryStatus = -1;
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        state = BT_INQUIRY;
    }

    public final void connectToDevice(int index) throws Exception {
        // Old records are cleared and the flags reset before the search starts, so the worker sees
        // only this device's result. An index outside currentList makes elementAt throw before any
        // search begins.
        serviceRecords.removeAllElements();
        searchStatus = -1;
        serviceFound = false;
        RemoteDevice dev = (RemoteDevice) currentList.elementAt(index);
        selectedName = getDeviceName(dev);
        selectedAddress = dev.getBluetoothAddress();
        discoveryAgent.searchServices(attrIds, serviceUuids, dev, this);
        state = BT_SEARCH_SERVICE;
    }

    public final void stopServer() {
        // Closing the notifier ends the server. If a blocked acceptAndOpen then throws, the worker
        // returns to idle.
        if (serverNotifier != null) {
            try {
                serverNotifier.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            serverNotifier = null;
        }
    }

    private static String getDeviceName(RemoteDevice dev) {
        String name = null;
        try {
            // Passing true asks the remote device itself. Any failure or null name falls back to
            // the Bluetooth address.
            name = dev.getFriendlyName(true);
        } catch (Exception ex) {
        }
        if (name == null) {
            name = dev.getBluetoothAddress();
        }
        return name;
    }

    public final void cancelInquiry() {
        // The state becomes idle even when no agent exists. An inquiryCompleted callback may still
        // arrive afterwards and only updates inquiryStatus.
        if (discoveryAgent != null) {
            discoveryAgent.cancelInquiry(this);
        }
        state = 0;
    }

    // Record 1 holds ten length-prefixed name/address pairs
    private void loadStoredDevices() {
        // Each slot is a length byte followed by that many bytes, first for the name and then for
        // the address. A length of 0 means null, and the -1 that read returns at the end of the
        // stream is treated the same way.
        try {
            int len;
            ByteArrayInputStream stream;
            openRecordStore();
            byte[] byteArray = recordStore.getRecord(1);
            stream = new ByteArrayInputStream(byteArray);
            for (int i = 0; i < 10; ++i) {
                // For example, a name of "Bob" is stored as the byte 3 followed by its three
                // bytes.
                if ((len = stream.read()) > 0) {
                    byte[] buff = new byte[len];
                    stream.read(buff);
                    storedNames[i] = new String(buff);
                } else {
                    storedNames[i] = null;
                }
                if ((len = stream.read()) > 0) {
                    byte[] buff = new byte[len];
                    stream.read(buff);
                    storedAddresses[i] = new String(buff);
                } else {
                    storedAddresses[i] = null;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first slot that is either empty or already holds addr, so a device stored earlier
     * keeps its position and gets its name updated.
     */
    private void saveDevice(String name, String addr) {
        try {
            int index;
            byte[] buff;
            ByteArrayOutputStream stream;
            boolean listFull = true;
            for (index = 0; index < 10; ++index) {
                if ((storedAddresses[index] == null) || storedAddresses[index].equals(addr)) {
                    storedNames[index] = name;
                    storedAddresses[index] = addr;
                    listFull = false;
                    break;
                }
            }
            // List full: drop the oldest entry and append the new one
            if (listFull) {
                // With all ten slots taken, entries 1 to 9 move to 0 to 8 and the new device goes
                // into slot 9.
                for (index = 0; index < 9; ++index) {
                    storedNames[index] = storedNames[index + 1];
                    storedAddresses[index] = storedAddresses[index + 1];
                }
                storedNames[9] = name;
                storedAddresses[9] = addr;
            }
            openRecordStore();
            // A second attempt in case openRecordStore failed without setting the store.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("bt", true);
            }
            stream = new ByteArrayOutputStream();
            // Writes the same layout that loadStoredDevices reads and overwrites record 1 in full.
            for (int i = 0; i < 10; ++i) {
                if (storedNames[i] != null) {
                    buff = storedNames[i].getBytes();
                    stream.write(buff.length);
                    stream.write(buff);
                } else {
                    stream.write(0);
                }
                if (storedAddresses[i] != null) {
                    buff = storedAddresses[i].getBytes();
                    stream.write(buff.length);
                    stream.write(buff);
                } else {
                    stream.write(0);
                }
            }
            buff = stream.toByteArray();
            stream.close();
            recordStore.setRecord(1, buff, 0, buff.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openRecordStore() {
        try {
            // The store is opened only once per instance. On the first run it does not exist, so
            // it is created with a single record of twenty zero bytes, meaning ten empty slots. As
            // the first record in a new store, that record gets id 1, which getRecord(1) and
            // setRecord(1) depend on.
            if (recordStore == null) {
                try {
                    recordStore = RecordStore.openRecordStore("bt", false);
                } catch (RecordStoreNotFoundException e) {
                    byte[] buff;
                    recordStore = RecordStore.openRecordStore("bt", true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    for (int i = 0; i < 10; ++i) {
                        stream.write(0);
                        stream.write(0);
                    }
                    buff = stream.toByteArray();
                    stream.close();
                    recordStore.addRecord(buff, 0, buff.length);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
