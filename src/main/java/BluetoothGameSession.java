/*
 * Runs one Bluetooth game session. The session can host a serial-port game service, or it can
 * search for hosts that offer that service and connect to one. The public methods only prepare a
 * request and change the state byte. The background run loop then does the slow work and reports
 * the result to the GameListener. The DiscoveryListener callbacks write the status fields and the
 * device and record vectors, and the loop reads them. Up to ten hosts that were connected
 * successfully are kept in the "bt" record store so they can be offered again without a new
 * inquiry.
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

public final class BluetoothGameSession implements DiscoveryListener, Runnable {
	/**
	 * Attribute id that startServer sets on the local service record and that every service search
	 * asks for.
	 */
	public static final int[] attributeIds = {0x5736 };

	/**
	 * Empty sequence used as the value of that attribute when the service is registered.
	 */
	public static final DataElement emptySequence = new DataElement(
			DataElement.DATSEQ);

	public static UUID serviceUuid;

	public static UUID[] serviceUuids;

	/**
	 * Server URL built in initialize from the service UUID, with the name BTGame and authorization
	 * turned off.
	 */
	public static String connectionUrl;

	private LocalDevice localDevice;

	private StreamConnectionNotifier notifier;

	private DiscoveryAgent discoveryAgent;

	/** 0: 空闲, 1: 搜索设备, 2: 连接服务, 3: 等待客户端连接 */
	private byte state;

	/**
	 * Result of the last inquiry. startInquiry sets it to -1, and the loop waits until
	 * inquiryCompleted stores the real code.
	 */
	private int inquiryStatus;

	/**
	 * Response code of the current service search. It is -1 while a search is still running, and
	 * both run and connectTo depend on that.
	 */
	private int searchStatus;

	/**
	 * Set by servicesDiscovered when at least one matching record arrives for the current search.
	 */
	private boolean hasService;

	/**
	 * Devices from the last inquiry that offered the game service, in the same order as the menu.
	 */
	private Vector foundDevices;

	private Vector savedDevices;

	/**
	 * Either the found vector or the saved vector, whichever the last menu was built from.
	 * connectTo indexes into it, so its index must match that menu.
	 */
	private Vector currentDevices;

	/**
	 * Every device reported during the current inquiry, without repeats. It is cleared after each
	 * inquiry has been processed.
	 */
	private Vector discoveredDevices;

	private Vector serviceRecords;

	/**
	 * Names of the found devices followed by one extra entry. It is null until an inquiry finds
	 * something.
	 */
	private String[] menuItems;

	private static BluetoothGameSession instance;

	private GameListener listener;

	private Thread worker;

	private String selectedName;

	private String selectedAddress;

	/**
	 * Fixed ten-slot history. A slot counts as used when its address is not null.
	 */
	private String[] savedNames = new String[10];

	private String[] savedAddresses = new String[10];

	private RecordStore recordStore;

	/**
	 * Only the first call that sets Bluetooth up creates the session, so the listener and uuid
	 * passed to any later call are ignored. It returns null when Bluetooth cannot be set up.
	 */
	public static BluetoothGameSession getInstance(GameListener listener,
			String uuid) {
		if (instance == null) {
			instance = new BluetoothGameSession();
			instance.listener = listener;
			instance.initialize(uuid);
		}
		return instance;
	}

	/**
	 * 开启蓝牙
	 */
	private void initialize(String uuid) {
		try {
			loadRecords();
			// The second argument is false, so the string is parsed as a full 128-bit UUID.
			serviceUuid = new UUID(uuid, false);
			serviceUuids = new UUID[] { serviceUuid };
			connectionUrl = new StringBuffer().append(
					"btspp://localhost:").append(serviceUuid.toString())
					.append(";name=").append("BTGame")
					.append(";authorize=false").toString();
			state = 0;
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			foundDevices = new Vector();
			savedDevices = new Vector();
			discoveredDevices = new Vector();
			serviceRecords = new Vector();
			// Makes this device visible to general inquiries so that other players can find it.
			localDevice
					.setDiscoverable(DiscoveryAgent.GIAC);
			// The worker starts last, after all the vectors it reads have been created.
			worker = new Thread(this);
			worker.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A setup that fails is not kept: getInstance returns null and the next call tries again.
			instance = null;
		}
	}

	/**
	 * 通讯协议回调
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// A device may be reported more than once during an inquiry. indexOf relies on
		// RemoteDevice equality to drop the repeats.
		if (this.discoveredDevices.indexOf(btDevice) == -1) {
			this.discoveredDevices.addElement(btDevice);
		}
	}

	public final void inquiryCompleted(int discType) {
		this.inquiryStatus = discType;
	}

	public final void serviceSearchCompleted(final int transID,
			final int respCode) {
		this.searchStatus = respCode;
	}

	/**
	 * This can be called several times for one search, and each call appends its records.
	 */
	public final void servicesDiscovered(final int transID,
			final ServiceRecord[] servRecord) {
		if (servRecord != null) {
			for (int i = 0; i < servRecord.length; i++) {
				this.hasService = true;
				this.serviceRecords.addElement(servRecord[i]);
			}
		}
	}

	/**
	 * Loops forever. Each pass sleeps 100 ms and then acts on the state, going back to 0 when a
	 * request is done. State 3 is the exception: it keeps accepting clients until acceptAndOpen
	 * throws.
	 */
	public final void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (this.state) {
			case 0:
				break;
			case 1:
				if (this.menuItems != null) {
					if (this.menuItems.length > 1) {
						this.listener.onDevicesFound(this.menuItems);
						this.state = 0;
					}
				}
				// On later passes the loop waits here until inquiryCompleted replaces the -1 set
				// by startInquiry with a completed or an error code.
				if (this.inquiryStatus != DiscoveryListener.INQUIRY_COMPLETED
						&& this.inquiryStatus != DiscoveryListener.INQUIRY_ERROR) {
					break;
				}
				// 逐个查询已发现设备是否提供游戏服务
				for (int i = 0; i < this.discoveredDevices.size(); ++i) {

					try {
						// Searches run one at a time. The flags are reset before each call, and
						// the wait below blocks until serviceSearchCompleted stores a code, or
						// the search could not start and the catch stores an error code.
						this.searchStatus = -1;
						this.hasService = false;
						this.discoveryAgent.searchServices(attributeIds,
								serviceUuids, (RemoteDevice) this.discoveredDevices
										.elementAt(i), this);
					} catch (Exception e) {
						e.printStackTrace();
						this.searchStatus = SERVICE_SEARCH_ERROR;
					}
					// Polls every 10 ms until the callback or the catch replaces the -1.
					while (this.searchStatus == -1) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A device is kept only when its search completed normally and returned at
					// least one record.
					if (this.searchStatus != SERVICE_SEARCH_COMPLETED) {
						continue;
					}
					if (!this.hasService) {
						continue;
					}
					this.foundDevices
							.addElement(this.discoveredDevices.elementAt(i));
				}
				if (this.foundDevices.size() > 0) {
					// The array has one slot more than there are found devices. For example, two
					// hosts fill slots 0 and 1, and the fixed extra entry goes in slot 2.
					this.menuItems = new String[this.foundDevices.size() + 1];
					for (int i = 0; i < this.foundDevices.size(); i++) {
						this.menuItems[i] = getDeviceName((RemoteDevice) this.foundDevices
								.elementAt(i));
					}
					this.menuItems[this.foundDevices.size()] = "刷新";
				}
				// Cleared so that the next inquiry starts from an empty list.
				this.discoveredDevices.removeAllElements();
				// This call happens even when nothing was found, in which case menuItems is still
				// null from startInquiry.
				this.listener.onDevicesFound(this.menuItems);
				this.state = 0;
				break;
			case 2:
				// Waits until the search started by connectTo reports a code.
				if (this.searchStatus == -1) {
					break;
				}
				StreamConnection streamConnection = null;
				if (this.searchStatus == SERVICE_SEARCH_COMPLETED) {
					if (this.hasService) {
						// Tries each record's URL in turn and stops at the first connection that
						// opens. A failure is printed, its connection closed, and the next record
						// is tried. When none opens, the listener gets null.
						for (int i = 0; i < this.serviceRecords.size(); i++) {
							String url = ((ServiceRecord) this.serviceRecords
									.elementAt(i))
									.getConnectionURL(
											ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
											false);
							if (url != null) {
								if (url.length() > 0) {
									try {
										streamConnection = (StreamConnection) Connector
												.open(url);
										listener.onServerConnected(ByteLink.create(streamConnection,
												streamConnection
														.openDataInputStream(),
												streamConnection
														.openDataOutputStream()));
										// The host is added to the saved history only after the
										// listener has received the channel.
										saveDevice(selectedName, selectedAddress);
										break;
									} catch (Exception e) {
										e.printStackTrace();
										if (streamConnection != null) {
											try {
												streamConnection.close();
											} catch (IOException ce) {
												ce.printStackTrace();
											}
											streamConnection = null;
										}
									}
								}
							}
						}
						if (streamConnection == null) {
							listener.onServerConnected(null);
						}
					} else {
						// The listener gets null when the search did not complete normally or the
						// device offered no matching service.
						listener.onServerConnected(null);
					}
				} else {
					listener.onServerConnected(null);
				}
				this.state = 0;
				break;
			case 3:
				try {
					// Blocks until a client connects. The state stays 3, so further clients are
					// accepted, and any exception sends the loop back to idle.
					streamConnection = notifier.acceptAndOpen();
					this.listener.onClientConnected(ByteLink.create(streamConnection,
							streamConnection
									.openDataInputStream(),
							streamConnection
									.openDataOutputStream()));
				} catch (Exception e) {
					this.state = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 开启服务
	 */
	public final void startServer() throws Exception {
		this.localDevice
				.setDiscoverable(DiscoveryAgent.GIAC);
		// The notifier is opened and its record tagged before the state becomes 3, so the loop
		// never accepts on a missing notifier.
		this.notifier = (StreamConnectionNotifier) Connector
				.open(connectionUrl);
		ServiceRecord record = this.localDevice.getRecord(this.notifier);
		// This is the attribute that attributeIds requests, so clients look for this same value
		// when they search.
		record.setAttributeValue(attributeIds[0], emptySequence);
		this.state = 3;
	}

	/**
	 * 已保存的设备
	 */
	public final String[] getSavedDeviceNames() {
		// Rebuilds savedDevices from the used slots and makes it the vector connectTo reads. It
		// returns null when no address is saved.
		this.savedDevices.removeAllElements();
		for (int i = 0; i < 10; i++) {
			if ((this.savedAddresses[i] != null ? ((byte) 1) : 0) == 0) {
				continue;
			}
			// Each saved entry can be searched by its stored address and shows its stored name
			// without a new inquiry.
			this.savedDevices.addElement(new SavedRemoteDevice(this,
					this.savedNames[i], this.savedAddresses[i]));
		}
		if (this.savedDevices.size() > 0) {
			String[] names = new String[this.savedDevices.size() + 1];
			for (int i = 0; i < this.savedDevices.size(); i++) {
				names[i] = this.savedNames[i];
			}
			names[this.savedDevices.size()] = "查找新设备";
			this.currentDevices = this.savedDevices;
			return names;
		}
		return null;
	}

	/**
	 * 开始搜索
	 */
	public final void startInquiry() throws Exception {
		// Earlier results are cleared and connectTo is pointed at the found list before the
		// inquiry begins.
		this.currentDevices = this.foundDevices;
		this.menuItems = null;
		this.foundDevices.removeAllElements();
		// The status is reset before the inquiry starts, so a quick inquiryCompleted keeps its code.
		this.inquiryStatus = -1;
		this.discoveryAgent
				.startInquiry(
						DiscoveryAgent.GIAC,
						this);
		// The state is set only after startInquiry returns. If startInquiry throws, the state
		// is left unchanged.
		this.state = 1;
	}

	public final void connectTo(int index) throws Exception {
		this.serviceRecords.removeAllElements();
		this.searchStatus = -1;
		this.hasService = false;
		// The index refers to the last menu shown, so the extra last entry of that menu is not a
		// valid index here.
		RemoteDevice device = (RemoteDevice) this.currentDevices
				.elementAt(index);
		// The name and address are kept so that a successful connection can be saved to the
		// history.
		this.selectedName = getDeviceName(device);
		this.selectedAddress = device.getBluetoothAddress();
		this.discoveryAgent.searchServices(attributeIds, serviceUuids,
				device, this);
		// The state is set after searchServices, so the loop only starts polling once a search is
		// running.
		this.state = 2;
	}

	public final void stopServer() {
		if (this.notifier != null) {
			try {
				notifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			notifier = null;
		}
	}

	/**
	 * Asks the device for its name. If that fails or returns null, the Bluetooth address is used
	 * instead.
	 */
	private static String getDeviceName(RemoteDevice btDevice) {
		String name;
		try {
			name = btDevice.getFriendlyName(true);
		} catch (Exception e) {
			name = null;
		}
		if (name == null) {
			name = btDevice.getBluetoothAddress();
		}
		return name;
	}

	public final void cancelInquiry() {
		if (this.discoveryAgent != null)
			this.discoveryAgent.cancelInquiry(this);
		this.state = 0;
	}

	private void loadRecords() {
		int slot;
		try {
			this.openRecordStore();
			// Record 1 holds, for each of the ten slots, a name length and name followed by an
			// address length and address.
			byte[] record = this.recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			// 每个设备依次存储: 名称长度, 名称, 地址长度, 地址
			for (slot = 0; slot < 10; ++slot) {
				int nameLength;
				int addrLength;
				// A length of 0, or -1 at the end of the data, leaves the field null. For example,
				// the bytes 3, a, b, c, 0 give the name abc with no address.
				if ((nameLength = bais.read()) > 0) {
					byte[] buffer = new byte[nameLength];
					bais.read(buffer);
					this.savedNames[slot] = new String(buffer);
				} else {
					this.savedNames[slot] = null;
				}
				if ((addrLength = bais.read()) <= 0) {
					this.savedAddresses[slot] = null;
					continue;
				}
				byte[] buffer = new byte[addrLength];
				bais.read(buffer);
				this.savedAddresses[slot] = new String(buffer);
			}
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveDevice(String name, String address) {
		try {
			int i;
			boolean listFull = true;
			// The pair goes into the first slot that is empty or already holds the same address.
			for (i = 0; i < 10; ++i) {
				if (this.savedAddresses[i] != null) {
					if (!this.savedAddresses[i].equals(address)) {
						continue;
					}
				}
				this.savedNames[i] = name;
				this.savedAddresses[i] = address;
				listFull = false;
				break;
			}
			// 列表已满时丢弃最早的记录
			if (listFull) {
				// When all ten slots hold other addresses, every entry shifts down one place, slot
				// 0 is dropped and the new pair goes into slot 9.
				for (i = 0; i < 9; ++i) {
					this.savedNames[i] = this.savedNames[i + 1];
					this.savedAddresses[i] = this.savedAddresses[i + 1];
				}
				this.savedNames[9] = name;
				this.savedAddresses[9] = address;
			}
			this.openRecordStore();
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore("bt", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (i = 0; i < 10; ++i) {
				byte[] data;
				if (this.savedNames[i] != null) {
					data = this.savedNames[i].getBytes();
					// Each length is written as one byte, so every name and address must be
					// shorter than 256 bytes.
					baos.write(data.length);
					baos.write(data);
				} else {
					baos.write(0);
				}
				if (this.savedAddresses[i] != null) {
					data = this.savedAddresses[i].getBytes();
					baos.write(data.length);
					baos.write(data);
					continue;
				}
				baos.write(0);
			}
			byte[] recordData = baos.toByteArray();
			baos.close();
			// The whole list replaces record 1 in a single write.
			recordStore.setRecord(1, recordData, 0, recordData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openRecordStore() {
		try {
			// The store is opened only once and then reused.
			if (this.recordStore != null)
				return;
			try {
				this.recordStore = RecordStore.openRecordStore("bt", false);
			} catch (RecordStoreNotFoundException rsnf) {
				// A new store gets twenty zero bytes, which is an empty name and an empty address
				// for each slot. These bytes become record 1, the record that loadRecords and
				// saveDevice read.
				this.recordStore = RecordStore.openRecordStore("bt", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for (int i = 0; i < 10; ++i) {
					baos.write(0);
					baos.write(0);
				}
				byte[] recordData = baos.toByteArray();
				baos.close();
				this.recordStore.addRecord(recordData, 0, recordData.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
