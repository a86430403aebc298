package com.sylavex;

import com.sylavex.common.client.model.SylavexResponse;

import java.util.List;

/**
 * Stores status next to the description and code list kept by SylavexResponse.
 */
public final class StatusResponse extends SylavexResponse
{

    public int status;

    public StatusResponse(String resultDesc, List<Integer> resultCodeList, int status)
    {
        super(resultDesc, resultCodeList);
        this.status = status;
    }

    public final int getStatus()
    {
        return status;
    }
}
