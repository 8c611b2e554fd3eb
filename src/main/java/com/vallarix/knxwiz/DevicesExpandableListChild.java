/*
 * Holds one row of the device list: either a title row or a device row with an id, a device type
 * and a status code. Only the status can change after construction, through setStatus.
 */
package com.vallarix.knxwiz;

public class DevicesExpandableListChild {
	private boolean isTitle;
	private String label;
	private long id;
	private int type;
	private int status;
	
	public DevicesExpandableListChild(boolean isTitle, String label, long id, int type, int status) {
		this.isTitle = isTitle;
		this.label = label;
		this.id = id;
		this.type = type;
		this.status = status;
	}
	
	public boolean isTitle() {
		return isTitle;
	}

	public String getLabel() {
		return label;
	}

	public long getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
