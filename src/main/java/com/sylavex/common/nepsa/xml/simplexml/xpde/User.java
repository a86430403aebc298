package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A user: login, password, token, contact details and properties.
 */
@Root(strict = false)
public class User {

    @Element(required = false)
    public String uid;

    @Element(required = false)
    public String passwd;

    @Element(required = false)
    public String token;

    @Element(required = false)
    public PersonDetails personDetails;

    @ElementList(entry = "property", required = false)
    public List<Property> propertyList = new ArrayList<Property>();
}
