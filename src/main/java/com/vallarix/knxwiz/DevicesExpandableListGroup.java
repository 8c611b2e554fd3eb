/*
 * Pairs a group header label with the list of child rows shown under it; setItems swaps in a whole
 * new list.
 */
package com.vallarix.knxwiz;

import java.util.ArrayList;

public class DevicesExpandableListGroup {
		private String label;
		
		private ArrayList<DevicesExpandableListChild> items;

		public DevicesExpandableListGroup(String label, ArrayList<DevicesExpandableListChild> items) {
			this.label = label;
			this.items = items;
		}

		public String getLabel() {
			return label;
		}

		public ArrayList<DevicesExpandableListChild> getItems() {
			return items;
		}

		public void setItems(ArrayList<DevicesExpandableListChild> items) {
			this.items = items;
		}
}
