// Stand-in for the PAX device SDK: device-layer constants.
package com.pax.dal.entity;

public enum EPedType {
    INTERNAL
}
