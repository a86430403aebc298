package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An XPDE response: header and body.
 */
@Root(strict = false)
public class XPDEResponse {

    @Element(required = false)
    public MessageHeader messageHeader;

    @Element(required = false)
    public ResponseBody responseBody;
}
