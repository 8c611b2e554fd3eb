package com.vallarix.knxwiz.knxlibrary;

import android.content.Context;
import android.net.Uri;

import com.vallarix.knxwiz.common.Common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.datapoint.StateDP;
import tuwien.auto.calimero.process.ProcessCommunicationBase;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;

/**
 * The device and scene catalogue: it reads and writes the three tables, keeps the devices (with
 * their actions) and the scenes in memory after buildFromTables, runs actions and scenes on the
 * KNX bus, and imports and exports the catalogue as a CSV file.
 */
public class KNXStructuredHandler {
	private static final String TAG = "knxLibrary - KNXStructuredHandler";

	private Context context;
	private KNXSQLiteHelper dbHelper;
	private KNXDevicesTable devicesTable;
	private KNXActionsTable actionsTable;
	private KNXScenesTable scenesTable;

	// the catalogue loaded by buildFromTables
	private List<KNXDevice> devices = new ArrayList<KNXDevice>();
	private List<KNXScene> scenes = new ArrayList<KNXScene>();

	public KNXStructuredHandler(Context context) throws Exception {
		this.context = context;
		dbHelper = new KNXSQLiteHelper(context);
		devicesTable = new KNXDevicesTable(dbHelper);
		actionsTable = new KNXActionsTable(dbHelper);
		scenesTable = new KNXScenesTable(dbHelper);
	}

	public void open() throws Exception {
		devicesTable.open();
		actionsTable.open();
		scenesTable.open();
	}

	public void close() {
		devicesTable.close();
		actionsTable.close();
		scenesTable.close();
	}

	// called after close(): drops the loaded catalogue and the helper
	public void terminate() {
		devices = new ArrayList<KNXDevice>();
		scenes = new ArrayList<KNXScene>();
		dbHelper.close();
	}

	/* ------------------------------
	 * Catalogue in memory
	 * ------------------------------ */

	public boolean buildFromTables(boolean onlyFavourites) {
		try {
			List<KNXDevice> loadedDevices = onlyFavourites
					? devicesTable.getDevicesWithCondition(KNXDevicesTable.COLUMN_FAVORITE + "=1")
					: devicesTable.getAllDevices();
			if (loadedDevices == null) {
				Common.log(1, TAG, "buildFromTables: could not read the devices");
				return false;
			}
			for (KNXDevice device : loadedDevices) {
				device.addAllActions(actionsTable.getAllDeviceActions(device.getDeviceId()));
			}
			devices = loadedDevices;
			scenes = scenesTable.getAll();
		} catch (Exception e) {
			Common.log(1, TAG, "buildFromTables: ERROR reading the tables - " + e.getMessage());
			return false;
		}
		return true;
	}

	public List<String> getL1Groups() {
		Set<String> groups = new LinkedHashSet<String>();
		for (KNXDevice device : devices) {
			groups.add(device.getGroupL1());
		}
		return new ArrayList<String>(groups);
	}

	public List<String> getL2Groups(String groupL1) {
		Set<String> groups = new LinkedHashSet<String>();
		for (KNXDevice device : devices) {
			if (device.getGroupL1().equals(groupL1)) {
				groups.add(device.getGroupL2());
			}
		}
		return new ArrayList<String>(groups);
	}

	public List<KNXDevice> getAllDevicesOfGroupL2(String groupL1, String groupL2) {
		List<KNXDevice> result = new ArrayList<KNXDevice>();
		for (KNXDevice device : devices) {
			if (device.getGroupL1().equals(groupL1) && device.getGroupL2().equals(groupL2)) {
				result.add(device);
			}
		}
		return result;
	}

	public List<KNXDevice> getAllDevices() {
		return devices;
	}

	public KNXDevice getDevice(long deviceId) {
		for (KNXDevice device : devices) {
			if (device.getDeviceId() == deviceId) {
				return device;
			}
		}
		return null;
	}

	public KNXAction getAction(long deviceId, long actionId) {
		KNXDevice device = getDevice(deviceId);
		if (device != null) {
			for (KNXAction action : device.getAllActions()) {
				if (action.getActionId() == actionId) {
					return action;
				}
			}
		}
		return null;
	}

	public List<KNXScene> getAllScenes() {
		return scenes;
	}

	public KNXScene getScene(long sceneId) {
		for (KNXScene scene : scenes) {
			if (scene.getId() == sceneId) {
				return scene;
			}
		}
		return null;
	}

	/* ------------------------------
	 * Changes to the tables
	 * ------------------------------ */

	// returns the new ID, or the table's negative code
	public long addDevice(KNXDevice device) {
		return devicesTable.addDevice(device);
	}

	public boolean updateDevice(long deviceId, KNXDevice device) {
		return devicesTable.updateDevice(deviceId, device);
	}

	// deletes the device and its actions
	public boolean deleteDevice(long deviceId) {
		KNXDevice device = devicesTable.getDevice(deviceId);
		if (device == null) {
			return false;
		}
		for (KNXAction action : actionsTable.getAllDeviceActions(deviceId)) {
			actionsTable.deleteAction(action);
		}
		return devicesTable.deleteDevice(device);
	}

	public long addAction(KNXAction action) {
		return actionsTable.addAction(action);
	}

	public boolean updateAction(long actionId, KNXAction action) {
		return actionsTable.updateAction(actionId, action);
	}

	public boolean deleteAction(long actionId) {
		return actionsTable.deleteAction(actionId) > 0;
	}

	public long addScene(KNXScene scene) {
		return scenesTable.add(scene);
	}

	public boolean updateScene(long sceneId, KNXScene scene) {
		return scenesTable.update(sceneId, scene);
	}

	public boolean deleteScene(long sceneId) {
		return scenesTable.delete(sceneId) > 0;
	}

	public void clearAllTables() {
		actionsTable.deleteAllActions();
		devicesTable.deleteAllDevices();
		scenesTable.deleteAll();
		devices = new ArrayList<KNXDevice>();
		scenes = new ArrayList<KNXScene>();
	}

	/* ------------------------------
	 * KNX bus
	 * ------------------------------ */

	public boolean isLinkActive() {
		return KNXCommunication.isLinkActive();
	}

	/**
	 * Runs the device's action for the function. A null command reads the state (from the read
	 * address, or the write address when there is none) and returns its text, e.g. "on", "40 %" or
	 * "21.5 °C"; any other command is formatted for the action and written, and the written text is
	 * returned. Returns null when there is no link, no such action, no valid command, or no answer.
	 */
	public String useAction(long deviceId, int function, String command) {
		KNXDevice device = getDevice(deviceId);
		KNXAction action = (device == null) ? null : device.getAction(function);
		if (action == null) {
			Common.log(1, TAG, "useAction: device " + deviceId + " has no action with function " + function);
			return null;
		}
		ProcessCommunicatorImpl communicator = KNXCommunication.getCommunicator();
		if (communicator == null) {
			Common.log(1, TAG, "useAction: there is no link");
			return null;
		}
		String result = null;
		try {
			if (command == null) {
				GroupAddress address = (action.getReadAddress() != null) ? action.getReadAddress() : action.getWriteAddress();
				if (action.getDpt().equals("5.010")) // the inverse of getFormatedCommand's 0-255 scaling
					result = Math.round(communicator.readUnsigned(address, ProcessCommunicationBase.UNSCALED) * 100f / 255) + " %";
				else
					result = communicator.read(new StateDP(address, "", 0, action.getDpt()));
			} else {
				String formatedCommand = action.getFormatedCommand(command);
				if (formatedCommand != null && action.getWriteAddress() != null) {
					communicator.write(new StateDP(action.getWriteAddress(), "", 0, action.getDpt()), formatedCommand);
					result = formatedCommand;
				}
			}
		} catch (Exception e) {
			Common.log(1, TAG, "useAction: ERROR on the bus - " + e.getMessage());
		} finally {
			communicator.detach();
		}
		Common.log(5, TAG, "useAction: device " + deviceId + ", function " + function + " gave '" + result + "'");
		return result;
	}

	// writes the scene's value to its address as an unscaled 8-bit value (DPT 5.010)
	public void useScene(long sceneId) {
		KNXScene scene = getScene(sceneId);
		ProcessCommunicatorImpl communicator = KNXCommunication.getCommunicator();
		if (scene == null || communicator == null) {
			Common.log(1, TAG, "useScene: no scene " + sceneId + " or no link");
			return;
		}
		try {
			communicator.write(scene.getWriteAddress(), scene.getWriteValue(), ProcessCommunicationBase.UNSCALED);
		} catch (Exception e) {
			Common.log(1, TAG, "useScene: ERROR on the bus - " + e.getMessage());
		} finally {
			communicator.detach();
		}
	}

	/* ------------------------------
	 * CSV import and export: one record a line, fields separated by ';'
	 *   device;<name>;<group L1>;<group L2>;<label>;<type>;<favourite 0|1>
	 *   action;<device name>;<function>;<dpt>;<write address>;<read address>
	 *   scene;<label>;<dpt>;<write address>;<write value>
	 * ------------------------------ */

	// returns the devices, actions and scenes stored from the file, or null when it can't be opened
	public Integer[] buildFromFile(String fileFolder, String fileName, String encoding) {
		try {
			return importFile(new KNXcsvFile(context, fileFolder, fileName, false, encoding));
		} catch (Exception e) {
			Common.log(1, TAG, "buildFromFile: could not open the file - " + e.getMessage());
			return null;
		}
	}

	public Integer[] buildFromFile(Uri fileUri, String encoding) {
		try {
			return importFile(new KNXcsvFile(context, fileUri, false, encoding));
		} catch (Exception e) {
			Common.log(1, TAG, "buildFromFile: could not open the file - " + e.getMessage());
			return null;
		}
	}

	// writes every stored device with its actions, then every scene; null when the file can't be opened or a line can't be written
	public Integer[] buildFileForExport(Uri fileUri, String encoding) {
		KNXcsvFile file;
		try {
			file = new KNXcsvFile(context, fileUri, true, encoding);
		} catch (Exception e) {
			Common.log(1, TAG, "buildFileForExport: could not open the file - " + e.getMessage());
			return null;
		}
		int devicesWritten = 0, actionsWritten = 0, scenesWritten = 0;
		boolean written = true;
		for (KNXDevice device : devicesTable.getAllDevices()) {
			written &= file.writeLine("device;" + device.getName() + ";" + device.getGroupL1() + ";" + device.getGroupL2() + ";"
					+ device.getLabel() + ";" + KNXDevice.TYPE_CONVERT_FROM_INTEGER_TO_STRING.get(device.getType()) + ";"
					+ (device.getFavorite() ? 1 : 0));
			devicesWritten++;
			for (KNXAction action : actionsTable.getAllDeviceActions(device.getDeviceId())) {
				written &= file.writeLine("action;" + device.getName() + ";"
						+ KNXAction.FUNCTION_CONVERT_FROM_INTEGER_TO_STRING.get(action.getFunction()) + ";" + action.getDpt() + ";"
						+ addressText(action.getWriteAddress()) + ";" + addressText(action.getReadAddress()));
				actionsWritten++;
			}
		}
		for (KNXScene scene : scenesTable.getAll()) {
			written &= file.writeLine("scene;" + scene.getLabel() + ";" + scene.getDpt() + ";" + scene.getWriteAddress() + ";" + scene.getWriteValue());
			scenesWritten++;
		}
		file.close();
		return written ? new Integer[] { devicesWritten, actionsWritten, scenesWritten } : null;
	}

	// blank lines and lines that are no valid record are skipped and not counted
	private Integer[] importFile(KNXcsvFile file) {
		int devicesAdded = 0, actionsAdded = 0, scenesAdded = 0;
		String line;
		while ((line = file.readLine()) != null) {
			String[] fields = line.split(";", -1);
			if (line.trim().isEmpty()
					|| fields.length < KNXSQLiteHelper.MIN_NUMBER_OF_COLUMNS_IN_ALL_TABLES
					|| fields.length > KNXSQLiteHelper.MAX_NUMBER_OF_COLUMNS_IN_ALL_TABLES) {
				continue;
			}
			try {
				if (fields[0].equals("device") && fields.length == KNXDevicesTable.COLUMN_COUNT) {
					KNXDevice device = new KNXDevice(fields[1], fields[2], fields[3], fields[4],
							KNXDevice.TYPE_CONVERT_FROM_STRING_TO_INTEGER.get(fields[5]), Integer.parseInt(fields[6]));
					if (devicesTable.addDevice(device) > 0) devicesAdded++;
				} else if (fields[0].equals("action") && fields.length == KNXActionsTable.COLUMN_COUNT) {
					KNXAction action = new KNXAction(devicesTable.findDevice(fields[1]),
							KNXAction.FUNCTION_CONVERT_FROM_STRING_TO_INTEGER.get(fields[2]), fields[3],
							fields[4].isEmpty() ? null : fields[4], fields[5].isEmpty() ? null : fields[5]);
					if (actionsTable.addAction(action) > 0) actionsAdded++;
				} else if (fields[0].equals("scene") && fields.length == KNXScenesTable.COLUMN_COUNT) {
					KNXScene scene = new KNXScene(fields[1], fields[2], fields[3], Integer.parseInt(fields[4]));
					if (scenesTable.add(scene) > 0) scenesAdded++;
				}
			} catch (Exception e) {
				Common.log(3, TAG, "importFile: skipped the line '" + line + "' - " + e.getMessage());
			}
		}
		file.close();
		return new Integer[] { devicesAdded, actionsAdded, scenesAdded };
	}

	private static String addressText(GroupAddress address) {
		return (address == null) ? "" : address.toString();
	}
}
