/*
 * Defines report codes 1 to 9 as static ints; copyCodes returns a clone of allCodes, so a caller
 * that changes the returned array leaves the shared one unchanged.
 */
package com.sylavex;

public final class ReportCodes {

	public final static int codeOne = 1;
	public final static int codeTwo = 2;
	public final static int codeThree = 3;
	public final static int codeFour = 4;
	public final static int codeFive = 5;
	public final static int codeSix = 6;
	private static int codeSeven = 7;

	public final static int codeEight = 8;

	public final static int codeNine = 9;
	private final static int[] allCodes = { 1,2,3,4,5,6,7,8, 9 };

	private ReportCodes(String str, int i) {
	}

	public static int[] copyCodes()
	{
		return (int[])( allCodes.clone() );
	}
}
