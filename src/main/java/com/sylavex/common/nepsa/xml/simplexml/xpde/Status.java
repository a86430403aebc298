package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Result of a request ("Success", "Refused", "Error", "Intermediate") and its extended result codes.
 */
@Root(strict = false)
public class Status {

    @Element(required = false)
    public String result;

    @ElementList(entry = "extendedResult", required = false)
    public List<String> extendedResultList = new ArrayList<String>();
}
