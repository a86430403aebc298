// Stand-in for the PAX device SDK: the magnetic stripe reader.
package com.pax.dal;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

public interface IMag {
    void open() throws MagDevException;
    void close() throws MagDevException;
    boolean isSwiped() throws MagDevException;
    TrackData read() throws MagDevException;
}
