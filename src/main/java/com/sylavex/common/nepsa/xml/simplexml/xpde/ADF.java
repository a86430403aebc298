/*
 * Maps one EMV card application with Simple XML. Because strict = false, unknown elements are
 * skipped, and every element is optional, so any field stays null when absent.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A card application: AID, labels, priority, language, code table, and extra tags (hex TLV).
 */
@Root(strict = false)
public class ADF {

    @Element(required = false)
    public String aid;

    @Element(required = false)
    public String label;

    @Element(required = false)
    public String preferredName;

    @Element(required = false)
    public String priorityIndicator;

    @Element(required = false)
    public String languagePreference;

    @Element(required = false)
    public String issuerCodeTableIndex;

    /**
     * Holds extra tags as a hex TLV string, which is kept undecoded here.
     */
    @Element(required = false)
    public String appTagsExtension;

    @Element(required = false)
    public String emvTagsExtension;
}
