package com.vallarix.knxwiz;

import android.os.Handler;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;
import com.vallarix.knxwiz.knxlibrary.KNXStructuredHandler;

import java.util.HashMap;
import java.util.List;

/**
 * Reads the state of the listed devices off the UI thread and answers the handler with the codes
 * that DevicesNavigationActivity.refreshRequestHandler reads: 5 with a HashMap of device id to
 * state text, 10 when no device gave a state, 14 when the components fail, 15 when the user
 * stopped the refresh.
 */
public class DevicesNavigationStateRefresh extends Thread {

	private static final String TAG = "knxWiz - DevicesNavigationStateRefresh";

	private Handler handler;
	private List<Long> deviceIds;
	private KNXStructuredHandler knxComponents;

	public DevicesNavigationStateRefresh(Handler handler, List<Long> deviceIds, KNXStructuredHandler knxComponents) {
		this.handler = handler;
		this.deviceIds = deviceIds;
		this.knxComponents = knxComponents;
	}

	@Override
	public void run() {
		HashMap<Long, String> results = new HashMap<Long, String>();
		try {
			for (long deviceId : deviceIds) {
				if (DevicesNavigationActivity.refreshThreadStop) {
					handler.sendEmptyMessage(15);
					return;
				}
				String state = readState(knxComponents.getDevice(deviceId));
				if (state != null) {
					results.put(deviceId, state);
				}
			}
		} catch (Exception e) {
			Common.log(1, TAG, "run: ERROR reading the states - " + e.getMessage());
			handler.sendEmptyMessage(14);
			return;
		}
		if (results.isEmpty()) {
			handler.sendEmptyMessage(10);
		} else {
			handler.obtainMessage(5, results).sendToTarget();
		}
	}

	// a switch reports its one action, a dimmer its value as "NN%" (else its switch), an AC its switch
	private String readState(KNXDevice device) {
		long deviceId = device.getDeviceId();
		switch (device.getType()) {
			case KNXDevice.deviceTypesAvailable.SWITCH:
				if (device.getAllActions().size() != 1) {
					return null;
				}
				return knxComponents.useAction(deviceId, device.getAllActions().get(0).getFunction(), null);
			case KNXDevice.deviceTypesAvailable.DIMMER:
				if (device.getAction(KNXAction.functionsAvailable.VALUE) == null) {
					return knxComponents.useAction(deviceId, KNXAction.functionsAvailable.SWITCH, null);
				}
				String value = knxComponents.useAction(deviceId, KNXAction.functionsAvailable.VALUE, null);
				if (value == null) {
					return null;
				}
				return Math.round(Float.parseFloat(value.replaceAll("[^0-9.]", ""))) + "%";
			case KNXDevice.deviceTypesAvailable.AC:
				return knxComponents.useAction(deviceId, KNXAction.functionsAvailable.SWITCH, null);
			default:
				return null;
		}
	}
}
