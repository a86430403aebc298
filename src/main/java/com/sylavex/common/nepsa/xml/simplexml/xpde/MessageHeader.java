package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Header of every XPDE message: message type and sub-type, protocol, sequence number, merchant.
 */
@Root(strict = false)
public class MessageHeader {

    @Element(required = false)
    public String messageType;

    @Element(required = false)
    public String subMessageType;

    @Element(required = false)
    public String protocolVersion;

    @Element(required = false)
    public String protocolMode;

    @Element(required = false)
    public String serviceSequenceNumber;

    @Element(required = false)
    public String merchantIdentifier;
}
