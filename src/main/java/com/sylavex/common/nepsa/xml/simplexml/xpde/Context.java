package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Where a transaction takes place: store, merchant, application and POS number.
 */
@Root(strict = false)
public class Context {

    @Element(required = false)
    public String storeIdentifier;

    @Element(required = false)
    public String merchantIdentifier;

    @Element(required = false)
    public String applicationIdentifier;

    @Element(required = false)
    public BigDecimal posNumber;
}
