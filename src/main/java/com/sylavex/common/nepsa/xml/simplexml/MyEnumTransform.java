package com.sylavex.common.nepsa.xml.simplexml;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes an enum as its toString() (the XPDE value, e.g. "Debit") and reads it back from that
 * value, or from the constant's name.
 */
public final class MyEnumTransform implements Transform<Enum> {

    private final Class type;

    public MyEnumTransform(final Class type) {
        this.type = type;
    }

    @Override
    public Enum read(final String value) throws Exception {
        for (Object constant : type.getEnumConstants()) {
            Enum e = (Enum) constant;
            if (e.toString().equals(value) || e.name().equals(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("No " + type.getName() + " for " + value);
    }

    @Override
    public String write(final Enum value) throws Exception {
        return value.toString();
    }
}
