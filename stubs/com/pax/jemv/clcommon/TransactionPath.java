// Stand-in for the PAX device SDK: the contactless transaction path (2 Visa qVSDC, 5 MC mag-stripe, 6 MC M/Chip, ...).
package com.pax.jemv.clcommon;

public class TransactionPath {
    public int path;
}
