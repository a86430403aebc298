/*
 * One query filter: a condition together with the fields it applies to.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One filter: a condition applied to fields.
 */
@Root(strict = false)
public class FilterValue {

    /**
     * Written as the constant's name, for example GREATER_OR_EQUAL, because this enum keeps the
     * default toString.
     */
    @Element(required = false)
    public FilterCriteriaEnumeration condition;

    /**
     * Starts empty, so fields can be added directly.
     */
    @ElementList(entry = "field", required = false)
    public List<RowField> fieldList = new ArrayList<RowField>();
}
