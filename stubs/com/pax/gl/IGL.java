// Stand-in for the PAX device SDK: the general library (software algorithms).
package com.pax.gl;

import com.pax.gl.algo.IAlgo;

public interface IGL {
    IAlgo getAlgo();
}
