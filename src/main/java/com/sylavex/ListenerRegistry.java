/*
 * Keeps Listener objects in an ArrayList in insertion order; notifyListeners walks that list, and
 * adding and removing are private to this class.
 */
package com.sylavex;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry
{
    private final List<Listener> listeners = new ArrayList<Listener>();

    private void addListener(Listener aListener)
    {
        listeners.add(aListener);
    }

    private void removeListener(Listener aListener)
    {
        listeners.remove(aListener);
    }

    public void notifyListeners()
    {
        for (Listener l : listeners)
        {
            //TODO: call the listener
        }
    }

}
