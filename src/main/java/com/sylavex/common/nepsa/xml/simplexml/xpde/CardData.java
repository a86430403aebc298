package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.List;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The applications (ADF) of a card.
 */
@Root(strict = false)
public class CardData {

    @ElementList(entry = "adf", required = false)
    public List<ADF> adfList;
}
