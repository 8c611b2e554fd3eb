package com.vallarix.knxwiz.knxlibrary;

import com.vallarix.knxwiz.common.Common;

import java.util.StringTokenizer;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.exception.KNXFormatException;

/**
 * KNXScene class
 * objects of this class represent Scenes for KNX
 */

public class KNXScene {
	private final static String TAG = "knxLibrary - KNXScene";
	// Variables
	private long sceneId = -1;
	private String label = null;
	private String dpt = null;
	private GroupAddress writeAddress = null;
	/**
	 * -1 means unset; isFullyDefinedExceptId relies on writeValue > -1.
	 */
	private int writeValue = -1;

	public final static class exceptions {
		public static final String SCENE_ID_NOT_VALID = "Supplied ID is not valid";
		public static final String LABEL_IS_REQUIRED = "Label must be defined";
		public static final String LABEL_NOT_VALID = "Supplied Label is not supported";
		public static final String DPT_IS_REQUIRED = "Datapoint Type must be defined";
		public static final String DPT_NOT_VALID = "Supplied Datapoint Type is not supported";
		public static final String WRITE_ADDRESS_IS_REQUIRED = "Write Address must be defined";
		public static final String WRITE_ADDRESS_NOT_VALID = "Supplied Write Address is not valid";
		public static final String WRITE_VALUE_NOT_VALID = "Supplied Write Value is not valid (>=0 and <=254)";
	}

	// Constructors

	// Full definition with existing scene ID
	public KNXScene(long id, String label, String dpt, String writeAddress, int writeValue) throws Exception {
		// this constructor delegates field checking to the one below

		this(label, dpt, writeAddress, writeValue);
		// Runs after all field checks in the delegated constructor, so a bad field is reported
		// before a bad ID. An ID of -1 is accepted but leaves the scene not fully defined.
		if (id < -1) {
			Common.log(1,TAG, "KNXScene: Supplied ID is not valid");
			throw new Exception(exceptions.SCENE_ID_NOT_VALID);
		}
		else {
			// setId returns void
			setId(id);
		}
	}

	// partial definition without ID (for creation of a new object not yet in DB)
	public KNXScene(String label, String dpt, String writeAddress, int writeValue) throws Exception {

		// Variable existence checks
		if (label == null) {
			Common.log(1,TAG, "KNXScene: Label must be defined");
			throw new Exception(exceptions.LABEL_IS_REQUIRED);
		}
		// Variable valid contents checks
		if (!setLabel(label)) {
			Common.log(1,TAG, "KNXScene: Supplied Label is not supported");
			throw new Exception(exceptions.LABEL_NOT_VALID);
		}

		// Variable existence checks
		if (dpt == null) {
			Common.log(1,TAG, "KNXScene: Datapoint Type must be defined");
			throw new Exception(exceptions.DPT_IS_REQUIRED);
		}
		// Variable valid contents checks
		int returnCode = setDpt(dpt);
		if (returnCode != 0) {
			Common.log(1,TAG, "KNXScene: Supplied Datapoint Type is not supported [return code "+returnCode+"]");
			throw new Exception(exceptions.DPT_NOT_VALID);
		}

		// Variable existence checks
		if (writeAddress == null) {
			Common.log(1,TAG, "KNXScene: Write Address must be defined");
			throw new Exception(exceptions.WRITE_ADDRESS_IS_REQUIRED);
		}
		// Variable valid contents checks
		returnCode = setWriteAddress(writeAddress);
		if (returnCode != 0) {
			Common.log(1,TAG, "KNXScene: Supplied Write Address is not valid [return code "+returnCode+"]");
			throw new Exception(exceptions.WRITE_ADDRESS_NOT_VALID);
		}

		// Variable valid contents checks
		if (!setWriteValue(writeValue)) {
			Common.log(1, TAG, "KNXScene: Supplied Write Value is not valid (>=0 and <=254)");
			throw new Exception(exceptions.WRITE_VALUE_NOT_VALID);
		}
	}

	// GETTERS
	// getId returns a long
	public long getId() {
		return sceneId;
	}
	// getLabel returns a String
	public String getLabel() {
		return label;
	}
	// getDpt returns a String
	public String getDpt() {return dpt;}
	// getWriteAddress returns a GroupAddress
	public GroupAddress getWriteAddress() { return writeAddress;}
	// getWriteValue returns an int
	public int getWriteValue() {return writeValue;}

	// SETTERS
	// setId has void return
	public void setId(long Id) {
		sceneId = Id;
	}
	// setLabel returns boolean; validates only that string does not contain a ;
	private boolean setLabel(String label) {
		boolean valid = true;
		if (label.contains(";")) {
			Common.log(1,TAG, "setLabel: label contains invalid characters (;)");
			valid = false;
		}
		else {
			this.label = label;
		}
		return valid;
	}
	// setDpt returns int return code
	private int setDpt(String dpt) {
		int returnCode = isDptValid(dpt);
		// if dpt valid, set it
		if (returnCode == 0) {
			// Stored trimmed, e.g. " 5.010 " becomes "5.010".
			this.dpt = dpt.trim();
		}
		return returnCode;
	}
	// setWriteAddress returns int return code
	private int setWriteAddress(String writeAddress) {
		int returnCode = isAddressValid(writeAddress);
		// if address valid, set it
		if (returnCode == 0) {
			try {
				// Trimmed because isAddressValid checked the trimmed text.
				this.writeAddress = new GroupAddress(writeAddress.trim());
			}
			catch (KNXFormatException e) {
				Common.log(1,TAG, "setWriteAddress: exception thrown when constructing new GroupAddress");
				// return code already set to 0; resetting it to -40
				returnCode = -40;
			}
		}
		return returnCode;
	}
	// setWriteValue returns boolean; validates only if value is between 0 and 254
	private boolean setWriteValue(int writeValue) {
		boolean valid = true;
		if (writeValue < 0 || writeValue > 254) {
			valid = false;
		}
		else {
			this.writeValue = writeValue;
		}
		return valid;
	}

	public boolean isFullyDefined() {
		// An ID of 0 counts as defined.
		return sceneId >= 0 && isFullyDefinedExceptId();
	}
	public boolean isFullyDefinedExceptId() {
		// dpt is not checked here, though the constructors always set it.
		return      (label != null) &&
				(writeAddress != null) &&
				(writeValue > -1);
	}

	// Two very similar function follow
	// They test if a DPT or a GroupAddress are supplied in a valid format
	// However, they do not verify the availability of the address

	public static int isDptValid(String testedDpt) {
		// get access to string
		// check for compliance with format main.subtype
		int result = 0;
		// Return codes: 0 valid; -2 unless there are exactly two dot-separated parts; -11 to -13
		// and -21 to -23 come from testIntegerFromString on the first and second part; -31 if the
		// first part is not 5; -32 if the second is not 10. Only 5.010 passes, also written as
		// 5.10. Empty parts are dropped, so "5..010" passes as well.
		int sectionResult;
		String testedString = testedDpt.trim();
		StringTokenizer tokens = new StringTokenizer(testedString, ".");
		if (tokens.countTokens() != 2) {
			// wrong format
			Common.log(1,TAG, "isDptValid: wrong format (does not contain 1 dot)");
			result = -2;
		} else {
			String firstSection = tokens.nextToken();
			sectionResult = testIntegerFromString(firstSection, 1, 299);
			if (sectionResult != 0) {
				// first section invalid
				Common.log(1,TAG, "isDptValid: first section is invalid (must be int, >=1 and <=299)");
				result = sectionResult -10;
			} else {
				String secondSection = tokens.nextToken();
				sectionResult = testIntegerFromString(secondSection, 0, 999);
				if (sectionResult != 0) {
					// second section invalid
					Common.log(1,TAG, "isDptValid: second section is invalid (must be int, >=0 and <=999)");
					result = sectionResult -20;
				}
				else {
					// Parsing cannot fail here because both parts already passed
					// testIntegerFromString.
					switch (Integer.parseInt(firstSection)) {
						case 5:
							switch (Integer.parseInt(secondSection)) {
								case 10:
									// DPT conforms to 5.010
									break;
								default:
									// second section not compatible with defined first section
									Common.log(1,TAG, "isDptValid: second section not compatible with device type");
									result = -32;
									break;
							}
							break;
						default:
							// first section not compatible with defined Device Type
							Common.log(1,TAG, "isDptValid: first section not compatible with device type");
							result = -31;
							break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Return codes: 0 valid, -1 unless there are exactly three parts, then -11 to -13, -21 to -23
	 * and -31 to -33 for parts ranged 0-31, 0-7 and 0-255, e.g. "31/7/255" passes. A slash wins
	 * over dots: "1/2.3" splits into two parts and gives -1.
	 */
	public static int isAddressValid(String testedAddress) {
		int result = 0;
		int sectionResult;
		String testedString = testedAddress.trim();
		StringTokenizer tokens = null;

		if (testedString.contains("/")) {
			tokens = new StringTokenizer(testedString, "/");
		}
		else {
			if (testedString.contains(".")) {
				tokens = new StringTokenizer(testedString, ".");
			}
		}

		if (tokens == null) {
			// wrong format
			Common.log(1,TAG, "isAddressValid: wrong format (does not contain 2 dot/forward slashes)");
			result = -1;
		}
		else {
			if (tokens.countTokens() != 3) {
				// wrong format
				Common.log(1,TAG, "isAddressValid: wrong format (does not contain 2 dot/forward slashes)");
				result = -1;
			}
			else {
				sectionResult = testIntegerFromString(tokens.nextToken(), 0, 31);
				if (sectionResult != 0) {
					// first section invalid
					Common.log(1,TAG, "isAddressValid: first section is invalid (must be int, >=0 and <=31)");
					result = sectionResult -10;
				}
				else {
					sectionResult = testIntegerFromString(tokens.nextToken(), 0, 7);
					if (sectionResult != 0) {
						// second section invalid
						Common.log(1,TAG, "isAddressValid: second section is invalid (must be int, >=0 and <=7)");
						result = sectionResult -20;
					}
					else {
						sectionResult = testIntegerFromString(tokens.nextToken(), 0, 255);
						if (sectionResult != 0) {
							// third section invalid
							Common.log(1,TAG, "isAddressValid: second section is invalid (must be int, >=0 and <=255)");
							result = sectionResult -30;
						}
					}
				}
			}
		}
		return result;
	}
	// provides a utility function to test if a string is integer between minValue and maxValue
	// return values: 0, if inside limits; -2, if less than minValue; -3 if more than maxValue; -1 if an exception is thrown
	private static int testIntegerFromString (String stringToTest, int minValue, int maxValue) {
		// Stays -1 when parsing fails (null, empty, non-digits, overflow). Example: ("300", 1,
		// 299) gives -3, which isDptValid turns into -13.
		int result = -1;
		try {
			// parse in order to catch possible exception
			int value = Integer.parseInt(stringToTest);
			result = (value < minValue ? -2 : (value > maxValue ? -3 : 0));
		}
		catch (Exception e) {
			// no need to do anything here, all actions at return
		}
		return result;
	}

}
