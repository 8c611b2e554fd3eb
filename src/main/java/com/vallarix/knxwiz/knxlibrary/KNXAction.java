/*
 * Represents one KNX group action tied to a device: a function code, a datapoint type (DPT)
 * string, and optional write and read group addresses, and turns plain numeric commands into the
 * text value that suits that DPT. The constructors validate in a fixed order (device id, function,
 * DPT against the function, then each non-null address) and throw an Exception whose message comes
 * from the exceptions class on the first failure. The static validators return 0 for valid input
 * and negative codes otherwise, so callers can check input without building an instance. The
 * lookup tables map function names to codes in both directions and map DPTs to the positive and
 * negative command words that getFormatedCommand returns.
 */
package com.vallarix.knxwiz.knxlibrary;

import android.util.SparseArray;

import com.vallarix.knxwiz.common.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.exception.KNXFormatException;

public class KNXAction
{
	private static final String TAG ="knxLibrary - KNXAction";
	
	/**
	 * Numeric function codes accepted by setFunction; the values have gaps (4, 6 to 9 and so on
	 * are unused), so validation checks each code explicitly rather than testing a range.
	 */
	public static final class functionsAvailable
	{		
		/*	Keep functionsAvailable and FUNCTION_CONVERT_FROM_INTEGER_TO_STRING and FUNCTION_CONVERT_FROM_STRING_TO_INTEGER always in sync!!
		 */
		public static final int SWITCH			= 1; //DPT 1.001, 1.002, 1.003, 1.010
		public static final int SWITCH_ON		= 2;
		public static final int SWITCH_OFF		= 3;
		public static final int VALUE			= 5; //DPT 5.001 and 5.010
	
		public static final int POSITION_LONG	= 10; //DPT 1.007, 1.008 or 1.019
		public static final int POSITION_SHORT	= 11; //DPT 1.007, 1.008 or 1.019
		public static final int POSITION_VALUE	= 12; //DPT 5.001 and 5.010
	
		public static final int SLAT_LONG		= 20; //DPT 1.007, 1.008 or 1.019
		public static final int SLAT_SHORT		= 21; //DPT 1.007, 1.008 or 1.019
		public static final int SLAT_VALUE		= 22; //DPT 5.001 and 5.010

		public static final int AC_TEMP_AMBIENT	= 31; //DPT 9.001
		public static final int AC_TEMP_SETPOINT= 32; //DPT 9.001
		
		public static final int AC_AUTO_SWITCH_MODE	= 35; //DPT 1.001
		public static final int AC_AUTO_SWITCH_FAN_SPEED= 36; //DPT 1.001
		public static final int AC_AUTO_SWITCH_SWING	= 37; //DPT 1.001
	}

	/**
	 * Name-to-code table built by an instance initializer on an anonymous HashMap subclass;
	 * serialVersionUID is declared because HashMap is Serializable. Looking up an unknown name
	 * returns null, not a default code.
	 */
	public static final Map<String,Integer> FUNCTION_CONVERT_FROM_STRING_TO_INTEGER = new HashMap<String,Integer>()
	{
		/**
		 * Version suid
		 */
		private static final long serialVersionUID = 1L;

		{
			put("switch", functionsAvailable.SWITCH);
			put("switch_on", functionsAvailable.SWITCH_ON);
			put("switch_off", functionsAvailable.SWITCH_OFF);
			put("value", functionsAvailable.VALUE);
			put("position_long", functionsAvailable.POSITION_LONG);
			put("position_short", functionsAvailable.POSITION_SHORT);
			put("position_value", functionsAvailable.POSITION_VALUE);
			put("slat_long", functionsAvailable.SLAT_LONG);
			put("slat_short", functionsAvailable.SLAT_SHORT);
			put("slat_value", functionsAvailable.SLAT_VALUE);
			put("ac_temp_ambient", functionsAvailable.AC_TEMP_AMBIENT);
			put("ac_temp_setpoint", functionsAvailable.AC_TEMP_SETPOINT);
			
			put("ac_auto_mode", functionsAvailable.AC_AUTO_SWITCH_MODE);
			put("ac_auto_fan_speed", functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED);
			put("ac_auto_swing", functionsAvailable.AC_AUTO_SWITCH_SWING);
		}
	}; 

	/**
	 * Reverse of the name table, keyed by int in an Android SparseArray; get on a code with no
	 * entry returns null, which toString prints as "null".
	 */
	public static final SparseArray<String> FUNCTION_CONVERT_FROM_INTEGER_TO_STRING = new SparseArray<String>()
	{
		{
			put(functionsAvailable.SWITCH,"switch");
			put(functionsAvailable.SWITCH_ON,"switch_on");
			put(functionsAvailable.SWITCH_OFF,"switch_off");
			put(functionsAvailable.VALUE,"value");
			put(functionsAvailable.POSITION_LONG,"position_long");
			put(functionsAvailable.POSITION_SHORT,"position_short");
			put(functionsAvailable.POSITION_VALUE,"position_value");
			put(functionsAvailable.SLAT_LONG,"slat_long");
			put(functionsAvailable.SLAT_SHORT,"slat_short");
			put(functionsAvailable.SLAT_VALUE,"slat_value");
			put(functionsAvailable.AC_TEMP_AMBIENT,"ac_temp_ambient");
			put(functionsAvailable.AC_TEMP_SETPOINT,"ac_temp_setpoint");
			
			put(functionsAvailable.AC_AUTO_SWITCH_MODE,"ac_auto_mode");
			put(functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED,"ac_auto_fan_speed");
			put(functionsAvailable.AC_AUTO_SWITCH_SWING,"ac_auto_swing");
		}
	}; 
	
	/**
	 * Keyed by DPT text, giving the word returned for command 1; its key set also decides which
	 * DPTs the one-bit branch of getFormatedCommand accepts. For example, DPT "1.008" gives "up".
	 */
	public static final Map<String,String> COMMANDS_POSITIVE = new HashMap<String,String>()
			{
				/**
				 * Version suid
				 */
				private static final long serialVersionUID = 1L;

				{
					//supported dpt as key
					put("1.001","on");
					put("1.002","true");
					put("1.003","enable");
					put("1.007","decrease");
					put("1.008","up");
					put("1.019","open");
					put("1.010","start");
				}
			};

	/**
	 * Same keys as COMMANDS_POSITIVE, giving the word returned for command -1; for example,
	 * "1.008" gives "down" and "1.019" gives "closed".
	 */
	public static final Map<String,String> COMMANDS_NEGATIVE = new HashMap<String,String>()
			{
				/**
				 * Version suid
				 */
				private static final long serialVersionUID = 1L;
	
				{
					//supported dpt as key
					put("1.001","off");
					put("1.002","false");
					put("1.003","disable");
					put("1.007","increase");
					put("1.008","down");
					put("1.019","closed");
					put("1.010","stop");
				}
			};
			
	
	/**
	 * Message texts passed to new Exception(...) by the constructors, so callers can compare
	 * getMessage() against these constants.
	 */
	public static final class exceptions
	{
		public static final String DEVICE_ID_NOT_VALID="Supplied function is not supported";
		public static final String FUNCTION_NOT_VALID="Supplied function is not supported";
		public static final String DPT_IS_REQUIRED="Datapoint Type must be defined";
		public static final String DPT_NOT_VALID="Supplied Datapoint Type is not supported";
		public static final String WRITE_ADDRESS_NOT_VALID="Supplied Write Address is not valid";
		public static final String READ_ADDRESS_NOT_VALID="Supplied Read Address is not valid";
		public static final String ACTION_ID_NOT_VALID="Supplied ActionId is not valid";
	}
	
	/**
	 * -1 and null mean "not set"; isFullyDefined and isFullyDefinedExceptActionId test these
	 * sentinel values directly.
	 */
	private long actionId=-1;
	private long deviceId=-1;
	private int function=-1;
	private String dpt=null;
	private GroupAddress writeAddress=null;
	private GroupAddress readAddress=null;
		
	/**
	 * Leaves actionId at -1; use the six-argument constructor or setActionId to assign one. A
	 * deviceId of 0 is accepted, and only negative values are rejected.
	 */
	public KNXAction(long deviceId,
						int function,
						String dpt,
						String writeAddress,
						String readAddress
	)throws Exception
	{	
		//check required parameters:
		if (deviceId<0)
		{
			Common.log(1, TAG, "KNXAction: Supplied function is not supported");
			throw new Exception(exceptions.DEVICE_ID_NOT_VALID);
		}
		else
		{
			this.setDeviceId(deviceId);
		}

		// Must run before setDpt, because isDptValid reads getFunction() and returns -1 for every
		// DPT while the function is still -1.
		if(!this.setFunction(function))
		{
			Common.log(1, TAG, "KNXAction: Supplied function is not supported");
			throw new Exception(exceptions.FUNCTION_NOT_VALID);
		}

		if (dpt==null) 
		{
			Common.log(1, TAG, "KNXAction: Datapoint Type must be defined");
			throw new Exception(exceptions.DPT_IS_REQUIRED);
		}
		else
		{
			// Returns the code from isDptValid; for example, DPT "5.001" with function SWITCH
			// fails with -31 because the main number must be 1.
			int returnCode=this.setDpt(dpt);
			if(returnCode!=0) 
			{
				Common.log(1, TAG, "KNXAction: Supplied Datapoint Type is not supported [return code "+returnCode+"]");
				throw new Exception(exceptions.DPT_NOT_VALID);
			}
		}
				
		//if applicable, set addresses, but it's allowed to be null pointer:
		if (writeAddress!=null) 
		{
			// Each address is optional, but if both are null, isFullyDefinedExceptActionId later
			// returns false.
			int returnCode=this.setWriteAddress(writeAddress);
			if (returnCode!=0)
			{
				Common.log(1, TAG, "KNXAction: Supplied Write Address is not valid [return code "+returnCode+"]");
				throw new Exception(exceptions.WRITE_ADDRESS_NOT_VALID);
			}
		}

		if (readAddress!=null) 
		{
			int returnCode=this.setReadAddress(readAddress);
			if (returnCode!=0)
			{
				Common.log(1, TAG, "KNXAction: Supplied Read Address is not valid [return code "+returnCode+"]");
				throw new Exception(exceptions.READ_ADDRESS_NOT_VALID);
			}
		}
	}

	
	/**
	 * The five-argument constructor's checks all run first, so an invalid actionId is only
	 * detected afterwards. -1 is accepted and keeps the "unset" meaning, while anything below -1
	 * throws.
	 */
	public KNXAction(long actionId,
					long deviceId,
					int function,
					String dpt, 
					String writeAddress,
					String readAddress
	)throws Exception
	{
		this(deviceId,function,dpt,writeAddress,readAddress);

		if (actionId<-1)
		{
			Common.log(1, TAG, "KNXAction: Supplied ActionId is not valid");
			throw new Exception (exceptions.ACTION_ID_NOT_VALID);						
		}	
		else
		{
			this.setActionId(actionId);
		}
	}
	
	public long getActionId() {
		return actionId;
	}

	/**
	 * Public and unchecked, so this is how an id is assigned after construction; a negative value
	 * makes isFullyDefined return false.
	 */
	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	private void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public int getFunction() {
		return function;
	}

	/**
	 * Stores the code only when it appears in functionsAvailable; on false, the field keeps its
	 * previous value (-1 during construction).
	 */
	private boolean setFunction(int function) {
		switch (function)
		{
		case functionsAvailable.SWITCH:
		case functionsAvailable.SWITCH_ON:
		case functionsAvailable.SWITCH_OFF:
		case functionsAvailable.VALUE:
		case functionsAvailable.POSITION_LONG:
		case functionsAvailable.POSITION_SHORT:
		case functionsAvailable.POSITION_VALUE:
		case functionsAvailable.SLAT_LONG:
		case functionsAvailable.SLAT_SHORT:
		case functionsAvailable.SLAT_VALUE:
		case functionsAvailable.AC_TEMP_AMBIENT:
		case functionsAvailable.AC_TEMP_SETPOINT:
		case functionsAvailable.AC_AUTO_SWITCH_MODE:
		case functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED:
		case functionsAvailable.AC_AUTO_SWITCH_SWING:
			this.function = function;
			return true;
		default:
			return false;
		}
	}

	public String getDpt() {
		return dpt;
	}

	/**
	 * Stores the trimmed text only when the code is 0; otherwise dpt stays as it was (null during
	 * construction).
	 */
	private int setDpt(String dpt) {
		int code=isDptValid(dpt,getFunction());

		if (code==0) this.dpt=dpt.trim();
		return code;
	}

	public GroupAddress getWriteAddress() {
		return writeAddress;
	}

	/**
	 * Validates in two stages: the local syntax check first, then calimero's GroupAddress parser.
	 * If the parser still rejects the text, -40 is returned and the field is left unchanged.
	 */
	private int setWriteAddress(String writeAddress) {
		int code=isAddressValid(writeAddress);
		if (code==0) {
			try {
				this.writeAddress=new GroupAddress(writeAddress.trim());
			} catch (KNXFormatException e) {
				Common.log(1, TAG, "setWriteAddress: exception thrown when constructing new GroupAddress");
				code=-40;
			}
		}
		return code;
	}

	public GroupAddress getReadAddress() {
		return readAddress;
	}

	/**
	 * Works exactly like setWriteAddress, including the -40 code when GroupAddress construction
	 * fails.
	 */
	private int setReadAddress(String readAddress) {
		int code=isAddressValid(readAddress);
		if (code==0) {
			try {
				this.readAddress=new GroupAddress(readAddress.trim());
			} catch (KNXFormatException e) {
				Common.log(1, TAG, "setReadAddress: exception thrown when constructing new GroupAddress");
				code=-40;
			}
		}
		return code;
	}		
	
	/**
	 * Unset fields print as -1 or "null"; the function is shown by its name from the reverse
	 * table.
	 */
	public String toString()
	{
		String msg;
		msg="ActionId: "+this.getActionId()+"\n";
		msg+="DeviceId: "+this.getDeviceId()+"\n";
		msg+="Function: "+FUNCTION_CONVERT_FROM_INTEGER_TO_STRING.get(this.getFunction())+"\n";
		msg+="Datapoint: "+this.getDpt()+"\n";
		msg+="Addresses (R/W): "+String.valueOf(this.getReadAddress())+"/"+String.valueOf(this.getWriteAddress())+"\n";
		return msg;
	}
	
	/**
	 * Returns the command formated as needed for the function and datapoint type of this action.
	 * <p>
	 * @param command The command to be formated, as a string. E.g. "1", "-1" or "23"
	 * @return The command after being formated, or null if the command is not valid for this action
	 */
	public String getFormatedCommand(String command)
	{
		// Stays null when no branch assigns it, and that null is what the method returns.
		String result=null;
		
		// The first branch covers the one-bit functions, whose command must be 1 or -1; the later
		// branches cover percentage values and temperatures.
		if (command==null)
			return null;
		else if	(this.function==functionsAvailable.SWITCH
				|| this.function==functionsAvailable.SWITCH_ON
				|| this.function==functionsAvailable.SWITCH_OFF 
				|| this.function==functionsAvailable.POSITION_LONG
				|| this.function==functionsAvailable.POSITION_SHORT
				|| this.function==functionsAvailable.SLAT_LONG
				|| this.function==functionsAvailable.SLAT_SHORT
				|| this.function==functionsAvailable.AC_AUTO_SWITCH_MODE
				|| this.function==functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED
				|| this.function==functionsAvailable.AC_AUTO_SWITCH_SWING
				)
		{
			// Rejects any DPT that is not a key of COMMANDS_POSITIVE, so the later get calls
			// always find an entry.
			if (COMMANDS_POSITIVE.containsKey(getDpt())==false) {
				return null;
			}
			
			int commandInteger=-99;
			try
			{
				// Only whole numbers parse; "on" or "1.0" makes the method return null.
				commandInteger = Integer.parseInt(command.trim());
			}
			catch (Exception e)	{
				Common.log(1, TAG, "getFormatedCommand: ERROR, received command is not an integer 1");
				return null;
			}
			
			// Only 1 and -1 are accepted; for example, "0" returns null, while "1" with DPT
			// "1.019" returns "open".
			if (commandInteger!=-1 && commandInteger!=1) return null;
			
			//finally, after all parameters checked, set the return value:
			if (commandInteger==1)
				result=COMMANDS_POSITIVE.get(getDpt());
			else if (commandInteger==-1)
				result=COMMANDS_NEGATIVE.get(getDpt());
			else
				Common.log(3, TAG, "getFormatedCommand: unidentified error 1");
		}
		else if ( this.function==functionsAvailable.VALUE
				|| this.function==functionsAvailable.POSITION_VALUE
				|| this.function==functionsAvailable.SLAT_VALUE
				)
		{
			//DPT 5.001 and 5.010
			if (!getDpt().equals("5.001") && !getDpt().equals("5.010")) {
				Common.log(1, TAG, "getFormatedCommand: ERROR, function not compatible with DPT ('"+getDpt()+"' vs 5.001 or 5.010)");
				return null;
			}
			
			int commandInteger=-99;
			try
			{
				commandInteger = Integer.parseInt(command.trim());
			}
			catch (Exception e)	{
				Common.log(1, TAG, "getFormatedCommand: ERROR, received command is not an integer 2");
				return null;
			}
			
			// Inclusive range 0 to 100 for both DPTs; for example, "101" or "-5" returns null.
			if (commandInteger<0 || commandInteger>100) {
				Common.log(1, TAG, "getFormatedCommand: ERROR, value out of range ("+commandInteger+")");
				return null;			
			}
			
			switch (getDpt()) {
				case "5.001":
					// 5.001 keeps the percentage and adds a unit, so 40 becomes "40 %".
					result=String.valueOf(commandInteger)+" %";
					break;
				// 5.010 scales the percentage to 0..255 and rounds half up: 50 gives 0.5*255 =
				// 127.5, which becomes 128; 100 gives 255; and 0 gives 0.
				case "5.010":
					//scale the percentage to the 0-255 range
					result=String.valueOf(Math.round(commandInteger/100f*255));
					break;
			
				default:
					Common.log(3, TAG, "getFormatedCommand: unidentified error 2");
					break;
			}
		}
		else if ( this.function==functionsAvailable.AC_TEMP_AMBIENT
				|| this.function==functionsAvailable.AC_TEMP_SETPOINT
				)
		{
			//DPT 9.001
			if (!getDpt().equals("9.001")) {
				Common.log(1, TAG, "getFormatedCommand: ERROR, function not compatible with DPT ('"+getDpt()+"' vs 9.001)");
				return null;
			}
			
			float commandFloat=-99;
			try
			{
				// Accepts decimals such as "21.5" as well as whole numbers.
				commandFloat = Float.parseFloat(command.trim());
			}
			catch (Exception e)	{
				Common.log(1, TAG, "getFormatedCommand: ERROR, received command is not an integer 1");
				return null;
			}
			
			// Inclusive bounds of -273 and 670760; any value outside them returns null.
			if (commandFloat<-273 || commandFloat>670760) {
				Common.log(1, TAG, "getFormatedCommand: ERROR, value out of range ("+commandFloat+")");
				return null;			
			}
			
			// String.valueOf(float) always prints a decimal part, so "21" becomes "21.0".
			if (getDpt().equals("9.001"))
				result=String.valueOf(commandFloat);
			else
				Common.log(3, TAG, "getFormatedCommand: unidentified error 3");
		}			

		// Logged at level 5 on every path that reaches here, including the one where result is
		// still null.
		Common.log(5, TAG, "getFormatedCommand: successfuly defined the command ("+result+")");			
		
		return result;		
	}
	
	/**
	 * @return <b>True</b> if and only if actionId, deviceId and function are set and at least one address is set,
	 * <b>False</b> otherwise.
	 */
	public boolean isFullyDefined()
	{
		// Needs actionId of at least 0, so an action from the five-argument constructor, or one
		// given -1, reports false until setActionId assigns a real id.
		if (this.actionId>=0 && isFullyDefinedExceptActionId())
			return true;
		else
			return false;
	}

	/**Works exactly the same as isFullyDefined method, except it does not check actionId.
	 * Only verifies that deviceId and function were set and that at least one address (write or read) was set.
	 * @return <b>True</b> if and only if all properties except actionId were set
	 * <b>False</b> if any property is missing.
	 */
	public boolean isFullyDefinedExceptActionId()
	{
		// Requires at least one of the two addresses; the function check passes for any
		// successfully constructed instance, because the constructor throws otherwise.
		if (   this.deviceId>=0
			&& this.function>=0
			&& (this.writeAddress!=null || this.readAddress!=null)
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**Tests a dpt parameter against a function without having to create a KNXAction instance
	 * @return <b>0</b> if Dpt is correct, other value otherwise
	 * 
	 */
	public static int isDptValid(String testedDpt, int function)
	{
		// Starts at -1 and stays there when the function is -1 or is not handled by the switch
		// below.
		int code=-1;
		
		if (function==-1)
		{
			Common.log(1, TAG, "isDptValid: can not test before function is defined");
		}
		else
		{
			// testedDpt must not be null, because trim is called on it directly; the constructor
			// checks for null before calling.
			String testedString=testedDpt.trim();

			// StringTokenizer skips empty tokens, so only non-empty sections are counted; "1.001"
			// gives 2, while "1.0.1" gives 3 and returns -2.
			StringTokenizer tokens=new StringTokenizer(testedString,".");
			
			if (tokens.countTokens()==2)
			{
				String firstSection=tokens.nextToken();
				// The main number must be 1..299; the helper's -1, -2 and -3 become -11, -12 and
				// -13 below.
				int sectionResult=testIntegerFromString(firstSection,1,299);
				
				if (sectionResult==0)
				{
					String secondSection=tokens.nextToken();
					// The sub-number must be 0..999; its failures become -21, -22 and -23.
					sectionResult=testIntegerFromString(secondSection,0,999);					
					
					if (sectionResult==0)
					{
						//check if compatible with device type:
						switch (function)
						{
						// Both sections have already passed testIntegerFromString, so these
						// parseInt calls do not throw; leading zeros vanish, so "001" is compared
						// as 1. A wrong main number gives -31 and a wrong sub-number gives -32, in
						// this case and in the ones below.
						case functionsAvailable.SWITCH:
						case functionsAvailable.SWITCH_ON:
						case functionsAvailable.SWITCH_OFF:
							//DPT 1.001, 1.002, 1.003, 1.010 is fine for device type switch
							switch (Integer.parseInt(firstSection))
							{
							case 1:
								int secondSectionInt=Integer.parseInt(secondSection);
								switch (secondSectionInt) {
								case 1: //1.001 - switch/DPT_Switch
								case 2: //1.002 - boolean/DPT_Bool
								case 3: //1.003 - enable/DPT_Enable
								case 10: //1.010 - Start/DPT_Start
									code=0;
									break;
								default:									
									Common.log(1, TAG, "isDptValid: second section not compatible with device type");
									code=-32;
									break;
								}
								break;
							default:
								Common.log(1, TAG, "isDptValid: first section not compatible with device type");
								code=-31;
								break;
							}
							break;

						// Percentage functions accept only main number 5, with sub-number 1 or 10,
						// which matches the two DPTs getFormatedCommand formats.
						case functionsAvailable.VALUE:
						case functionsAvailable.POSITION_VALUE:
						case functionsAvailable.SLAT_VALUE:
							//DPT 5.001 and 5.010 are fine
							switch (Integer.parseInt(firstSection))
							{
							case 5:
								int secondSectionInt=Integer.parseInt(secondSection);
								switch (secondSectionInt) {
								case 1: //5.001 - percentual value/DPT_Scaling
								case 10: //5.010 - percentual value/DPT_Value_1_Ucount
									code=0;
									break;
								default:									
									Common.log(1, TAG, "isDptValid: second section not compatible with device type");
									code=-32;
									break;
								}
								break;
							default:
								Common.log(1, TAG, "isDptValid: first section not compatible with device type");
								code=-31;
								break;
							}
							break;
							
						// Long and short position and slat functions accept 1.007, 1.008 and
						// 1.019, all of which are keys of the command tables.
						case functionsAvailable.POSITION_LONG:
						case functionsAvailable.POSITION_SHORT:
						case functionsAvailable.SLAT_LONG:
						case functionsAvailable.SLAT_SHORT:
							//DPT 1.007, 1.008 and 1.019 are fine
							switch (Integer.parseInt(firstSection))
							{
							case 1:
								int secondSectionInt=Integer.parseInt(secondSection);
								switch (secondSectionInt) {
								case 7: //1.007 - step/DPT_Step
								case 8: //1.008 - up/down/DPT_UpDown
								case 19: //1.019 - Window/DoorDPT_OpenClose
									code=0;
									break;
								default:									
									Common.log(1, TAG, "isDptValid: second section not compatible with device type");
									code=-32;
									break;
								}
								break;
							default:
								Common.log(1, TAG, "isDptValid: first section not compatible with device type");
								code=-31;
								break;
							}
							break;
							
						// Temperature functions accept only 9.001.
						case functionsAvailable.AC_TEMP_AMBIENT:
						case functionsAvailable.AC_TEMP_SETPOINT:
							//DPT 9.001 is fine
							switch (Integer.parseInt(firstSection))
							{
							case 9:
								int secondSectionInt=Integer.parseInt(secondSection);
								switch (secondSectionInt) {
								case 1: //9.001 - temperature (°C)/DPT_Value_Temp
									code=0;
									break;
								default:									
									Common.log(1, TAG, "isDptValid: second section not compatible with device type");
									code=-32;
									break;
								}
								break;
							default:
								Common.log(1, TAG, "isDptValid: first section not compatible with device type");
								code=-31;
								break;
							}
							break;
							
						// The auto-mode, fan-speed and swing functions accept only 1.001.
						case functionsAvailable.AC_AUTO_SWITCH_MODE:
						case functionsAvailable.AC_AUTO_SWITCH_FAN_SPEED:
						case functionsAvailable.AC_AUTO_SWITCH_SWING:
							//DPT 1.001 is fine
							switch (Integer.parseInt(firstSection))
							{
							case 1:
								int secondSectionInt=Integer.parseInt(secondSection);
								switch (secondSectionInt) {
								case 1: //1.001 - switch/DPT_Switch
									code=0;
									break;
								default:									
									Common.log(1, TAG, "isDptValid: second section not compatible with device type");
									code=-32;
									break;
								}
								break;
							default:
								Common.log(1, TAG, "isDptValid: first section not compatible with device type");
								code=-31;
								break;
							}
							break;
							
							
						default:
							//TODO: implement other switch cases
							break;
						}
					}
					else
					{
						Common.log(1, TAG, "isDptValid: second section is invalid (must be int, >=0 and <=999)");
						// For example, "1.1000" yields -3 from the helper, so the result is -23.
						code=sectionResult-20;
					}
				}
				else
				{
					Common.log(1, TAG, "isDptValid: first section is invalid (must be int, >=1 and <=299)");
					// For example, "0.001" yields -2 from the helper because the minimum is 1, so
					// the result is -12.
					code=sectionResult-10;
				}
			}
			else
			{
				Common.log(1, TAG, "isDptValid: wrong format (does not contain 1 dot)");
				// Reached for text without a dot, such as "1001", or with more than one, such as
				// "1.0.1".
				code=-2;			
			}
		}
		return code;
	}
	
	/**Tests an address parameter without having to define a KNXAction instance
	 * with an invalid address 
	 * @return <b>0</b> if address is correct, other value otherwise 
	 * @param testedAddress the address to be tested
	 */
	public static int isAddressValid(String testedAddress)
	{
		// Starts at 0 and changes only when a check fails, so a valid address returns 0.
		int code=0;
		String testedString=testedAddress.trim();

		StringTokenizer tokens=null;
		
		// A slash takes priority, so "1/2.3" is split on slashes only, gives 2 tokens, and returns
		// -1.
		if (testedString.contains("/"))
			tokens=new StringTokenizer(testedString,"/");
		else if(testedString.contains("."))
			tokens=new StringTokenizer(testedString,".");

		// tokens is null when the text has neither separator; for example, "123" returns -1.
		if
		(
			   tokens==null
			|| tokens.countTokens()!=3
		)
		{
			Common.log(1, TAG, "isAddressValid: wrong format (does not contain 2 dot/forward slashes)");
			code=-1;
		}
		else
		{		
			// Ranges are 0..31 for the first section, 0..7 for the second and 0..255 for the
			// third; for example, "1/2/3" and "1.2.3" both return 0.
			int sectionResult=testIntegerFromString(tokens.nextToken(),0,31);
			
			if (sectionResult==0)
			{
				sectionResult=testIntegerFromString(tokens.nextToken(),0,7);
				if (sectionResult==0)
				{
					sectionResult=testIntegerFromString(tokens.nextToken(),0,255);
					if (sectionResult!=0)
					{
						Common.log(1, TAG, "isAddressValid: second section is invalid (must be int, >=0 and <=255)");
						// The offsets identify the failing section: the first fails as -11..-13,
						// the second as -21..-23 and the third as -31..-33. For example, "0/8/0"
						// returns -23.
						code=sectionResult-30;
					}
				}
				else
				{
					Common.log(1, TAG, "isAddressValid: second section is invalid (must be int, >=0 and <=7)");
					code=sectionResult-20;			
				}
			}
			else
			{
				Common.log(1, TAG, "isAddressValid: first section is invalid (must be int, >=0 and <=31)");
				code=sectionResult-10;
			}
		}
		return code;			
	}	
	
	/**
	 * Returns 0 when the value is in range, -1 when it is not an integer, -2 when it is below
	 * minValue and -3 when it is above maxValue. The section is not trimmed, so " 5" returns -1,
	 * as do null, empty text and values that overflow int.
	 */
	private static int testIntegerFromString(String stringToTest, int minValue, int maxValue)
	{
		int result=-1; //string not a number
		int numberToBeTested=0;

		try
		{
			numberToBeTested=Integer.parseInt(stringToTest);
			if (numberToBeTested<minValue)
				result=-2; //wrong format (min value fail)
			else if (numberToBeTested>maxValue)
				result=-3; //wrong format (max value fail)
			else
				result=0; //number is fine
		}
		catch (Exception e){}
		
		return result;
	}
}
