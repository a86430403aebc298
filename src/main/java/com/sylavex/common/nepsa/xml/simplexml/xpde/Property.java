/*
 * A key and value pair, both read from XML attributes.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A key and its value.
 */
@Root(strict = false)
public class Property {

    /**
     * Read from an attribute, not a child element; it is null when absent.
     */
    @Attribute(required = false)
    public String key;

    @Attribute(required = false)
    public String value;
}
