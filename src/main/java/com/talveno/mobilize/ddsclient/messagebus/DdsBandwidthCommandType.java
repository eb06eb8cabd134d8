package com.talveno.mobilize.ddsclient.messagebus;

/**
 * What a bandwidth command does with its value, sent as its numeric code in the commandtype
 * property.
 */
public enum DdsBandwidthCommandType {
	unknown(0),
	set(1),
	reset(2);

	private final int code;

	private DdsBandwidthCommandType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Maps a code in text form back to its type; a missing, malformed or unknown code gives
	 * unknown, never null.
	 */
	public static DdsBandwidthCommandType getCommandType(String code) {
		for (DdsBandwidthCommandType type : values()) {
			if (String.valueOf(type.code).equals(code == null ? null : code.trim())) {
				return type;
			}
		}
		return unknown;
	}
}
