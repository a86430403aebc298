/*
 * An ArrayList of Integer whose constructor adds the single value 105, so a new instance has size
 * one.
 */
package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

import java.util.ArrayList;

public final class ExtendedResultCode105List extends ArrayList<Integer> {

private AllPosClient posClient;
public ExtendedResultCode105List(AllPosClient posClient) {
add(105);
}
}
