/*
 * Maps a person's language and contact details; each field stays null when absent.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Language and contact of a person.
 */
@Root(strict = false)
public class PersonDetails {

    @Element(required = false)
    public String language;

    @Element(required = false)
    public String email;

    /**
     * Plain string, stored as received and not checked for format.
     */
    @Element(required = false)
    public String primaryPhone;
}
