package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Identifies a parameter table version: name, creation time, checksum.
 */
@Root(strict = false)
public class HeaderParameterFile {

    @Element(required = false)
    public String tableName;

    @Element(required = false)
    public String creationTimestamp;

    @Element(required = false)
    public String checksum;
}
