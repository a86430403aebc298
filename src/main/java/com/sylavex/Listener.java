/*
 * Callback contract with a single method, onChanged, that takes no arguments and returns nothing.
 */
package com.sylavex;

public interface Listener
{
    public void onChanged();
}
