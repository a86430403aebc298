package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A query on a server view, with paging and filters.
 */
@Root(strict = false)
public class GetDataRequest {

    @Element(required = false)
    public String viewName;

    @Element(required = false)
    public Integer startRecordNumber;

    @Element(required = false)
    public Integer maxRecords;

    @Element(required = false)
    public FilterData filterData;
}
