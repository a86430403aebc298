package com.sylavex;

/**
 * Each constant's code equals its declaration position, 0 through 19, so reordering constants
 * breaks that match.
 */
public enum PosOperation {
	UNKNOWN(0),
	LOGIN(1),
	REPRINTLASTTRS(2),
	RECONCILIATION(3),
	REMOTEPARAMETERIZATION(4),
	DEBIT(5),
	REFUND(6),
	REVERSAL(7),
	ABANDON(8),
	INTERACTION_POSDISPLAY(9),
	INTERACTION_POSQUESTION(10),
	INTERACTION_POSENTRY(11),
	INTERACTION_POSMENU(12),
	INTERACTION_POSPRINT(13),
	REPORT(14),
	LOGOUT(15),
	STATUS(16),
	LAST_TRANSACTION(17),
	INITIAL_RESERVATION(18),
	INTERACTION_EFTDISPLAY(19);
	
	
	/**
	 * Operation code.
	 */
	private final int code;
		
	/**
	 * Constructor with a given operation code.
	 * @param code operation code
	 */
	private PosOperation(int code) {
	    this.code = code;
	}
	
	/**
	 * Returns an enum value from its name.
	 * @param name enum constant name
	 * @return the matching value
	 */
	private static PosOperation parseName(String name) {
		// Throws IllegalArgumentException for a name that matches no constant, and
		// NullPointerException for null.
		return PosOperation.valueOf(PosOperation.class, name);
	}
		
	/**
	 * Returns a copy of the possible values of the enum.
	 * @return array of values
	 */
	public static PosOperation[] copyValues() {
		return PosOperation.values().clone();
	}
	
	/**
	 * Gets the enum value code.
	 * @return the operation code
	 */
	private int getCode() {
		return this.code;
	}
}
