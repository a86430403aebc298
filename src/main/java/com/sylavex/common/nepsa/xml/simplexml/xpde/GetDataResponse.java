/*
 * Answer to a data query, wrapping its rows.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer to a query.
 */
@Root(strict = false)
public class GetDataResponse {

    /**
     * Optional: it is null when the response has no body element.
     */
    @Element(required = false)
    public GetDataBody body;
}
