/*
 * Empty marker class implementing SylavexRequest, with no fields or methods.
 */
package com.sylavex;

import com.sylavex.common.client.model.SylavexRequest;

public final class AbortRequest implements SylavexRequest
{
}
