/*
 * Holds one configured KNX device: a name, two group strings, a label, a type code, a favorite
 * flag and its list of KNXAction objects. The constructors validate name, groupL1, groupL2, label
 * and type in that order. At the first failure they throw an Exception whose message is one of the
 * exceptions constants. Text fields are rejected when they contain ';'. Two lookup tables convert
 * the type between a lowercase string key and its integer code. getAction returns an action only
 * when its function code is unique.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.util.SparseArray;

import com.vallarix.knxwiz.common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KNXDevice {
    /**
     * Created empty by the constructor. getAllActions hands out this same list, so changes a
     * caller makes to it change the device; addAllActions swaps in the caller's list without
     * copying.
     */
    private List<KNXAction> deviceActions;
    
    // tag used for debug reports
    private static final String TAG = "knxLibrary - KNXDevice";
    
    /**
     * The constructor without an ID leaves this at 0, which isFullyDefined already treats as
     * valid. Only the full constructor can store -1, the lowest value it accepts.
     */
    private long deviceId;
    private String name;
    private String groupL1;
    private String groupL2;
    private String label;
    private int type;
    private boolean favorite;
    
    /**
     * Messages carried by the thrown Exceptions, so callers can compare getMessage() with these
     * values to tell which field failed.
     */
    public static final class exceptions {
    	public static final String NAME_IS_REQUIRED = "Name is required";
    	public static final String NAME_NOT_VALID = "Supplied Name is not valid";
    	public static final String GROUPL1_IS_REQUIRED = "GroupL1 is required";
    	public static final String GROUPL1_NOT_VALID = "Supplied GroupL1 is not valid";
    	public static final String GROUPL2_IS_REQUIRED = "GroupL2 is required";
    	public static final String GROUPL2_NOT_VALID = "Supplied GroupL2 is not valid";
    	public static final String LABEL_IS_REQUIRED = "Label is required";
    	public static final String LABEL_NOT_VALID = "Supplied Label is not valid";
    	public static final String TYPE_NOT_VALID = "Supplied Type is not valid";
    	public static final String DEVICE_ID_NOT_VALID = "Device ID is not valid";
	}
    
    /**
     * These codes are exactly the values setType accepts and the keys used by both conversion
     * tables.
     */
    public static final class deviceTypesAvailable {
    	public static final int SWITCH = 1;
    	public static final int DIMMER = 2;
    	public static final int BLIND = 3;
    	public static final int VENETIAN_BLIND = 4;
    	public static final int AC = 5;
        public static final int SCENE = 6;
    }
    
    /**
     * Filled by an instance initializer of an anonymous HashMap subclass. get returns null for an
     * unknown key such as "Switch", because keys are case-sensitive.
     */
    public static final Map<String, Integer> TYPE_CONVERT_FROM_STRING_TO_INTEGER = new HashMap<String, Integer>() {
		/**
		 * Keeps the compiler quiet
		 */
		private static final long serialVersionUID = 1L;
		
		{
			put("switch", 1);
			put("dimmer", 2);
			put("blind", 3);
			put("venetian_blind", 4);
			put("ac", 5);
            put("scene", 6);
		}
	};
	
	/**
	 * SparseArray keeps keys sorted, so the order of the puts does not matter. get returns null
	 * for a code outside 1 to 6.
	 */
	public static final SparseArray<String> TYPE_CONVERT_FROM_INTEGER_TO_STRING = new SparseArray<String>() {
		{
			put(1, "switch");
			put(2, "dimmer");
			put(3, "blind");
			put(4, "venetian_blind");
            put(6, "scene");
			put(5, "ac");
		}
	};
    
	// constructor with all possible attributes
    public KNXDevice(long deviceId, String name, String groupL1, String groupL2, String label, int type, int favorite) throws Exception {
    	
    	// this will execute the other constructor and test the parameters
    	this(name, groupL1, groupL2, label, type, favorite);
    	
    	// Runs after the delegated constructor has checked every other field, so a bad ID is
    	// reported only when those pass. -1 is accepted and -2 throws.
    	if (deviceId < -1) {
    		
    		Common.log(1, TAG, "KNXDevice: Device ID is not valid");
    		throw new Exception(exceptions.DEVICE_ID_NOT_VALID);
    	}
        
        this.setDeviceId(deviceId);
    }
    
    // constructor without Device ID
    public KNXDevice(String name, String groupL1, String groupL2, String label, int type, int favorite) throws Exception {
		
    	// Each null check comes before its setter, because the setters call contains and would
    	// throw a NullPointerException on null.
    	if (name == null) {
    		
    		Common.log(1, TAG, "KNXDevice: Name is required");
    		throw new Exception(exceptions.NAME_IS_REQUIRED);
    	}
    	
    	if (!this.setName(name)) {
    		
    		Common.log(1, TAG, "KNXDevice: Supplied Name is not valid");
    		throw new Exception(exceptions.NAME_NOT_VALID);
    	}
    	
    	if (groupL1 == null) {
    		
    		Common.log(1, TAG, "KNXDevice: GroupL1 is required");
    		throw new Exception(exceptions.GROUPL1_IS_REQUIRED);
    	}
    	
    	if (!this.setGroupL1(groupL1)) {
    		
    		Common.log(1, TAG, "KNXDevice: Supplied GroupL1 is not valid");
    		throw new Exception(exceptions.GROUPL1_NOT_VALID);
    	}
    	
    	if (groupL2 == null) {
    		
    		Common.log(1, TAG, "KNXDevice: GroupL2 is required");
    		throw new Exception(exceptions.GROUPL2_IS_REQUIRED);
    	}
    	
    	if (!this.setGroupL2(groupL2)) {
    		
    		Common.log(1, TAG, "KNXDevice: Supplied GroupL2 is not valid");
    		throw new Exception(exceptions.GROUPL2_NOT_VALID);
    	}
    	
    	if (label == null) {
    		
    		Common.log(1, TAG, "KNXDevice: Label is required");
    		throw new Exception(exceptions.LABEL_IS_REQUIRED);
    	}
    	
    	if (!this.setLabel(label)) {
    		
    		Common.log(1, TAG, "KNXDevice: Supplied Label is not valid");
    		throw new Exception(exceptions.LABEL_NOT_VALID);
    	}
    	
    	if (!this.setType(type)) {
    		
    		Common.log(1, TAG, "KNXDevice: Supplied Type is not valid");
    		throw new Exception(exceptions.TYPE_NOT_VALID);
    	}
    	
    	// Only 1 becomes true; 0, 2 or -1 all become false.
    	this.setFavorite(favorite);

        deviceActions = new ArrayList<KNXAction>();
    }
    
    public long getDeviceId() { return deviceId; }
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }
    
    
    
    public String getName() { return name; }

    /**
     * Returning the label means any widget that shows objects through toString displays the device
     * label.
     */
    @Override
    public String toString() {
    	// this will replace the default printed value (memory address) when printing the object
    	
    	return this.getLabel();
    }
    
    private boolean setName(String name) {
    	
    	boolean nameIsValid = true;
    	
    	// A rejected value leaves the field unchanged; for example, "Kitchen;1" is refused. The
    	// other three text setters follow the same rule.
    	if (name.contains(";")) {
    		
    		Common.log(1, TAG, "setName: name contains invalid characters (;)");
    		
    		nameIsValid = false;
    	} else {
    		
    		this.name = name;
    	}
    	
    	return nameIsValid;
    }
    
    public String getGroupL1() { return groupL1; }
    private boolean setGroupL1(String groupL1) {
    	
    	boolean validGroupL1 = true;

    	if (groupL1.contains(";")) {
    		
    		Common.log(1, TAG, "setGroupL1: groupL1 contains invalid characters (;)");
    		
    		validGroupL1 = false;
    	} else {
    		
    		this.groupL1 = groupL1;
    	}
    	
    	return validGroupL1;
    }
    
    public String getGroupL2() { return groupL2; }
    private boolean setGroupL2(String groupL2) {
    	
    	boolean validGroupL2 = true;

    	if (groupL2.contains(";")) {
    		
    		Common.log(1, TAG, "setGroupL2: groupL2 contains invalid characters (;)");
    		
    		validGroupL2 = false;
    	} else {
    		
    		this.groupL2 = groupL2;
    	}
    	
    	return validGroupL2;
    }
    
    public String getLabel() { return label; }
    private boolean setLabel(String label) {
    	
    	boolean labelIsValid = true;
    	
    	if (label.contains(";")) {
    		
    		Common.log(1, TAG, "setLabel: label contains invalid characters (;)");
    		
    		labelIsValid = false;
    	} else {
    		
    		this.label = label;
    	}

    	return labelIsValid;
    }
    
    public int getType() { return type; }
    /**
     * Stores the value only for codes 1 to 6. Any other code leaves the field unchanged and
     * returns false, which makes the constructor throw.
     */
    private boolean setType(int type) {
    	
    	boolean typeIsValid = true;
    	
    	switch (type) {
        
    	case deviceTypesAvailable.SWITCH:
        case deviceTypesAvailable.DIMMER:
        case deviceTypesAvailable.BLIND:
        case deviceTypesAvailable.VENETIAN_BLIND:
        case deviceTypesAvailable.AC:
        case deviceTypesAvailable.SCENE:

            this.type = type;
            break;
    		
    	default:
    		
    		typeIsValid = false;
    	}
    	
    	return typeIsValid;
    }
    
    public boolean getFavorite() { return favorite; }
    private void setFavorite(int favorite) {
    	
    	if (favorite == 1) {
    		
    		this.favorite = true;
    	} else {

    		this.favorite = false;
    	}
    }
    
    /* steps:
	 * 1. return a boolean value telling if it is defined
	 */
    public boolean isFullyDefined() {
    	
    	boolean isFullyDefined = false;
    	
    	// A device built without an ID still passes, because its deviceId stays 0.
    	if (deviceId >= 0) {
    		
    		if (this.isFullyDefinedExceptDeviceId()) {
    			
    			isFullyDefined = true;
    		}
    	}
    	
    	return isFullyDefined;
    }
    
    public boolean isFullyDefinedExceptDeviceId() {
    	
    	boolean isFullyDefinedExceptDeviceId = false;
    	
    	// Both constructors throw unless every field here is non-null and type is 1 to 6, so this
    	// returns true for any constructed device.
    	if (name != null) {
    		
    		if (groupL1 != null) {
    			
    			if (groupL2 != null) {
    				
    				if (label != null) {
    					
    					if (type >= 0) {
    						
    						isFullyDefinedExceptDeviceId = true;
    					}
    				}
    			}
    		}
    	}
    	
    	return isFullyDefinedExceptDeviceId;
    }
    
    // returns all the actions that the Device defines
    public List<KNXAction> getAllActions() {

        return deviceActions;
    }

    /* returns the only action with the given function,
     * or null if there is none or more than one
     */
    public KNXAction getAction(int actionFunction) {

        KNXAction resultAction = null;
        // the following variables are needed for confirming that it will only return if only one is meeting the desired criteria
        int matchingActions = 0;
        int matchingActionIndex = -1;

        Common.log(10, TAG, "getAction: will test function '" + actionFunction + "' against " + deviceActions.size() + " actions");

        // The loop counts every match and remembers only the last index. For functions [2, 5, 2],
        // asking for 2 counts 2 and returns null, while asking for 5 returns the action at index
        // 1.
        for (int i = 0; i < deviceActions.size(); i++) {

            if (deviceActions.get(i).getFunction() == actionFunction) {

                matchingActions++;
                matchingActionIndex = i;
            }
        }

        Common.log(10, TAG, "getAction: found " + matchingActions + " matches");

        if (matchingActions == 1) {

            resultAction = deviceActions.get(matchingActionIndex);
        } else if (matchingActions == 0) {

            Common.log(1, TAG, "getAction: no action with specified function");
        } else {

            Common.log(1, TAG, "getAction: more than one action with specified function (" + matchingActions + ")");
        }

        return resultAction;
    }
    
    // appends the action to the device's list; returns false if it could not be added
    public boolean addAction(KNXAction action) {
    
    	boolean actionAdded = true;
        
    	try {
    		
    		// ArrayList.add does not fail on its own. After addAllActions has swapped in a
    		// fixed-size or unmodifiable list, add throws, and the method returns false.
    		deviceActions.add(action);
    	} catch (Exception e) {
    		
    		Common.log(1, TAG, "addAction: error adding new action to device - " + e.getMessage());
    		
    		actionAdded = false;
    	}
    	
    	return actionAdded;
    } 
    
    /**
     * Package-private. It replaces the list reference instead of appending, so earlier actions are
     * dropped and later addAction calls write into the caller's list.
     */
    void addAllActions(List<KNXAction> actions) {

        deviceActions = actions;
    }
}
