package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A parameter table: its header and its records (each a hex TLV).
 */
@Root(strict = false)
public class ParameterFile {

    @Element(required = false)
    public HeaderParameterFile headerParameterFile;

    @ElementList(entry = "appTags", required = false)
    public List<String> appTagsList;
}
