package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A field of a row or filter: id and value.
 */
@Root(strict = false)
public class RowField {

    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public String val;
}
