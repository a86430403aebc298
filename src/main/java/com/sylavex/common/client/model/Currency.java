package com.sylavex.common.client.model;

/**
 * A currency: ISO alpha code, number of decimals and ISO numeric code.
 */
public class Currency {

    private String alphaCode;

    private int fraction;

    private int numericalCode;

    public Currency(final String alphaCode, final int fraction, final int numericalCode) {
        this.alphaCode = alphaCode;
        this.fraction = fraction;
        this.numericalCode = numericalCode;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public int getFraction() {
        return fraction;
    }

    public int getNumericalCode() {
        return numericalCode;
    }
}
