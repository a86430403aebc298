package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An XPDE request: header and body.
 */
@Root(strict = false)
public class XPDERequest {

    @Element(required = false)
    public MessageHeader messageHeader;

    @Element(required = false)
    public RequestBody requestBody;
}
