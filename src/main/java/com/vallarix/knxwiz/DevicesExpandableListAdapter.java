/*
 * Feeds an expandable list of device groups and builds every group and child row in code. Each
 * group becomes a blue header bar with its label. Each child becomes a horizontal row whose label
 * fills the free width and whose controls depend on the device type and status. Taps on those
 * controls call executeAction on the hosting DevicesNavigationActivity with the child's id. The
 * on/off control also writes the new status into the child and calls notifyDataSetChanged, so the
 * row is rebuilt in its new colour. The groups list is held by reference, so changes made to it
 * elsewhere show after the next data-set change.
 */
package com.vallarix.knxwiz;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarix.knxwiz.common.Common;
import com.vallarix.knxwiz.knxlibrary.KNXAction;
import com.vallarix.knxwiz.knxlibrary.KNXDevice;

import java.util.ArrayList;

public class DevicesExpandableListAdapter extends BaseExpandableListAdapter {
	
	private ArrayList<DevicesExpandableListGroup> groups;
	private Context context;
	/**
	 * 2 selects the large icon set; any other value selects the small one.
	 */
	private int iconSizeToUse;

	public DevicesExpandableListAdapter(Context context, ArrayList<DevicesExpandableListGroup> groups, int iconSizeToUse) {
		this.context = context;
		this.groups = groups;
		this.iconSizeToUse = iconSizeToUse;
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<DevicesExpandableListChild> chList = groups.get(groupPosition).getItems();
		return chList.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {		
		ArrayList<DevicesExpandableListChild> chList = groups.get(groupPosition).getItems();
	    return chList.get(childPosition).getId();
	}

	/**
	 * A new row is built on every call; originalView is never reused.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View originalView, ViewGroup parent) {

		DevicesExpandableListChild child = (DevicesExpandableListChild) getChild(groupPosition, childPosition);
		
		return buildChildViewClickable(child, groupPosition, childPosition);
	}

	public int getChildrenCount(int groupPosition) {
		// Unlike the other lookups, an out-of-range group position gives 0 children here instead
		// of an exception.
		if (groups.size() > groupPosition) {
			ArrayList<DevicesExpandableListChild> chList = groups.get(groupPosition).getItems();
	        return chList.size();
		} else
			return 0;
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isLastChild, View view, ViewGroup parent) {
		DevicesExpandableListGroup group = (DevicesExpandableListGroup) getGroup(groupPosition);
		LinearLayout newLinLay = new LinearLayout(context);
		
		newLinLay.setOrientation(LinearLayout.HORIZONTAL);
		
		newLinLay.setBackgroundColor(context.getResources().getColor(R.color.DodgerBlue));
		
		TextView label = new TextView(context);
		// Weight 1.0 lets the label take the bar's full width; its height is a fixed 50 dp.
		label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Common.pixelsFromDPs(context, 50), 1.0f));
		label.setText(group.getLabel());
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		label.setTypeface(null, Typeface.BOLD);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setPadding(Common.pixelsFromDPs(context, 50), 0, 0, 0);
		
		label.setTextColor(context.getResources().getColor(R.color.White));
		
		newLinLay.addView(label);
		
		return newLinLay;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		ArrayList<DevicesExpandableListChild> chList = groups.get(groupPosition).getItems();
		
		// Title rows cannot be selected; device rows can.
		return (! chList.get(childPosition).isTitle());
	}
	
	/**
	 * Only changes the stored status; the caller must call notifyDataSetChanged for the row's icon
	 * to change, as the click listener below does.
	 */
	public void setStatus(int groupPosition, int childPosition, int status) {
		ArrayList<DevicesExpandableListChild> chList = groups.get(groupPosition).getItems();
		
		chList.get(childPosition).setStatus(status);
	}
	
    private View buildChildViewClickable(final DevicesExpandableListChild child, final int groupPosition, final int childPosition) {
    	final boolean isTitle = child.isTitle();
    	String title = child.getLabel();
    	// status, type and the positions are final because the click listeners below capture them;
    	// the captured status is only as fresh as this build, which is why every status change is
    	// followed by a rebuild.
    	final int status = child.getStatus();
    	final int type = child.getType();
    	
    	LinearLayout newLinLay = new LinearLayout(context);
    	
    	newLinLay.setOrientation(LinearLayout.HORIZONTAL);
    	
    	newLinLay.setPadding(Common.pixelsFromDPs(context, 10), 0, Common.pixelsFromDPs(context, 10), 0);
    	
    	// Title rows get a light blue background and bold black text to set them apart from device
    	// rows.
    	if (isTitle)
    		newLinLay.setBackgroundColor(context.getResources().getColor(R.color.LightBlue));
  		
  		// One params object is shared by the status light or by all three blind buttons, so the 3
  		// dp side margins set on it apply to each of them.
  		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
  		params.gravity = Gravity.CENTER_VERTICAL;
    	
    	TextView label = new TextView(context);
		// Weight 1.0 makes the label absorb the free width, which pushes any icons to the right
		// end of the row.
		label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Common.pixelsFromDPs(context, 40), 1.0f));
		label.setText(title);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		label.setGravity(Gravity.CENTER_VERTICAL);
		
		if (isTitle) {
			label.setTextColor(context.getResources().getColor(R.color.Black));
			label.setTypeface(null, Typeface.BOLD);
		}
		
		newLinLay.addView(label);
		
		// The adapter must be created with a DevicesNavigationActivity as its context; any other
		// context fails this cast as soon as a child row is built, whatever its type.
		final DevicesNavigationActivity activity = (DevicesNavigationActivity) context;
		
		// Switches, dimmers and ACs show one status light, and only dimmers and ACs react to taps.
		// Blinds show up, stop and down buttons even on title rows. Any other type shows just the
		// label.
		if ((type == KNXDevice.deviceTypesAvailable.SWITCH) || (type == KNXDevice.deviceTypesAvailable.DIMMER) || (type == KNXDevice.deviceTypesAvailable.AC)) {
			if (! isTitle) {
				int buttonResource;
				
				// Status 10 shows green, 11 red and any other value yellow, in large or small size
				// according to iconSizeToUse.
				switch (status) {
					case 10: {
						if (iconSizeToUse == 2)
							buttonResource = R.drawable.device_action_color_green_large;
						else
							buttonResource = R.drawable.device_action_color_green_small;
						
						break;
					}
					case 11: {
						if (iconSizeToUse == 2)
							buttonResource = R.drawable.device_action_color_red_large;
						else
							buttonResource = R.drawable.device_action_color_red_small;
						
						break;
					}
					default: {
						if (iconSizeToUse == 2)
							buttonResource = R.drawable.device_action_color_yellow_large;
						else
							buttonResource = R.drawable.device_action_color_yellow_small;
						
						break;
					}
				}
				
				ImageView img = new ImageView(context);
				img.setImageResource(buttonResource);
				
				params.setMargins(Common.pixelsFromDPs(context, 3), 0, Common.pixelsFromDPs(context, 3), 0);
				img.setLayoutParams(params);
				
				if ((type == KNXDevice.deviceTypesAvailable.DIMMER) || (type == KNXDevice.deviceTypesAvailable.AC)) {
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles from the status seen when this row was built: anything but
							// 10, including yellow, sends "1" and marks the child 10; 10 sends
							// "-1" and marks it 11. For example, a red (11) dimmer tapped once
							// sends "1" and is redrawn green.
							if (status != 10) {
								DevicesExpandableListAdapter.this.setStatus(groupPosition, childPosition, 10);
								activity.executeAction(child.getId(), KNXAction.functionsAvailable.SWITCH, "1");
							} else {
								DevicesExpandableListAdapter.this.setStatus(groupPosition, childPosition, 11);
								activity.executeAction(child.getId(), KNXAction.functionsAvailable.SWITCH, "-1");
							}
							
							// Rebuilds the visible rows so the new status is drawn and captured by
							// fresh listeners.
							DevicesExpandableListAdapter.this.notifyDataSetChanged();
						}
						
					});
				}
				
				newLinLay.addView(img);
			}
		} else if ((type == KNXDevice.deviceTypesAvailable.BLIND) || (type == KNXDevice.deviceTypesAvailable.VENETIAN_BLIND)) {
			// Blind rows get these buttons whether or not the child is a title, and none of them
			// changes the stored status.
			params.setMargins(Common.pixelsFromDPs(context, 3), 0, Common.pixelsFromDPs(context, 3), 0);
			
			ImageView imageActionUp = new ImageView(context);
			int buttonResource = (iconSizeToUse == 2) ? R.drawable.device_action_direction_up_large : R.drawable.device_action_direction_up_small;
			imageActionUp.setImageResource(buttonResource);
			imageActionUp.setClickable(true);
			imageActionUp.setLayoutParams(params);
			imageActionUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.executeAction(child.getId(), KNXAction.functionsAvailable.POSITION_LONG, "1");
				}
				
			});
			newLinLay.addView(imageActionUp);
			
			ImageView imageActionStop = new ImageView(context);
			buttonResource = (iconSizeToUse == 2) ? R.drawable.device_action_direction_stop_large : R.drawable.device_action_direction_stop_small;
			imageActionStop.setImageResource(buttonResource);
			imageActionStop.setClickable(true);
			imageActionStop.setLayoutParams(params);
			imageActionStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.executeAction(child.getId(), KNXAction.functionsAvailable.POSITION_SHORT, "1");
				}
				
			});
			newLinLay.addView(imageActionStop);
			
			ImageView imageActionDown = new ImageView(context);
			buttonResource = (iconSizeToUse == 2) ? R.drawable.device_action_direction_down_large : R.drawable.device_action_direction_down_small;
			imageActionDown.setImageResource(buttonResource);
			imageActionDown.setClickable(true);
			imageActionDown.setLayoutParams(params);
			imageActionDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Down uses the same function as up (POSITION_LONG), with "-1" instead of "1"; stop
					// uses POSITION_SHORT.
					activity.executeAction(child.getId(), KNXAction.functionsAvailable.POSITION_LONG, "-1");
				}
				
			});
			newLinLay.addView(imageActionDown);
		}
		
		return newLinLay;
    }
}
