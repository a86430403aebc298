package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A row: its fields.
 */
@Root(strict = false)
public class Row {

    @ElementList(entry = "field", required = false)
    public List<RowField> fieldList = new ArrayList<RowField>();
}
