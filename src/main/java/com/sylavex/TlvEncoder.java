package com.sylavex;

/**
 * The name the request builders use for TlvParser: the same list of TLVs, built empty or parsed
 * from hex text.
 */
public class TlvEncoder extends TlvParser {

    public TlvEncoder() {
        super();
    }

    public TlvEncoder(String hex) {
        super(hex);
    }
}
