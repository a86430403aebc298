/*
 * Gives Simple XML a MyEnumTransform for any enum class and returns null for every other type, so
 * it supplies no transform there.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

final class EnumMatcher implements Matcher
{

    @Override
    public final Transform match(Class type)
    {
        if (type.isEnum())
            return new MyEnumTransform(type);
        else
            return null;
    }
}
