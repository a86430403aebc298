/*
 * Wraps the list of filters of a data query.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Filters of a query.
 */
@Root(strict = false)
public class FilterData {

    /**
     * Starts empty rather than null, so callers can add entries without creating the list first.
     */
    @ElementList(entry = "filterValue", required = false)
    public List<FilterValue> filterValueList = new ArrayList<FilterValue>();
}
