/*
 * Final class declaring a private String label and a private AllPosClient client.
 */
package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

public final class LabeledClientHolder {

private String label;
private AllPosClient client;
public LabeledClientHolder(AllPosClient client, String label) {
}
}
