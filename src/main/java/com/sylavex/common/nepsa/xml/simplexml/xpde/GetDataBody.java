/*
 * Holds the rows that a data query returns.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Rows answering a query.
 */
@Root(strict = false)
public class GetDataBody {

    /**
     * Initialised empty instead of null; each entry maps one row element.
     */
    @ElementList(entry = "row", required = false)
    public List<Row> rowList = new ArrayList<Row>();
}
