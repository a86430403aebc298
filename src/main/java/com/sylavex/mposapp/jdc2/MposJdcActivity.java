/*
 * Declares the app's root activity, which inherits all behaviour from TiRootActivity unchanged.
 */
package com.sylavex.mposapp.jdc2;

import org.appcelerator.titanium.TiRootActivity;

public final class MposJdcActivity extends TiRootActivity
{
}
