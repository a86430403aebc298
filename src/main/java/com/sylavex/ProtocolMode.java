/*
 * Defines protocol modes 1 to 7 as static ints in a class with a private constructor; copyModes
 * returns a clone of allModes, so edits to the copy leave the shared array unchanged.
 */
package com.sylavex;

public final class ProtocolMode {

	public final static int modeOne = 1;
	public final static int modeTwo = 2;
	public final static int modeThree = 3;
	private static int modeFour = 4;
	private static int modeFive = 5;

	public final static int modeSix = 6;
	public final static int modeSeven = 7;
	private final static int[] allModes = { 1,2,3,4,5,6,7 };

	private ProtocolMode()
	{
	}

	private static int[] copyModes()
	{
		return (int[])( allModes.clone() );
	}
}
