package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Condition of a query filter (FilterValue.condition).
 */
public enum FilterCriteriaEnumeration {
    EQUALS, GREATER_OR_EQUAL, DESC_ORDER
}
