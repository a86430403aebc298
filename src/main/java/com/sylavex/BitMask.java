/*
 * Wraps a long as a mutable mask addressed by 1-based bit numbers: number n maps to bit n - 1, so
 * numbers 1 to 63 reach bits 0 to 62, and setBit can never set the sign bit.
 */
package com.sylavex;

public final class BitMask {

   public long bits;

   public BitMask() {
      this.bits = 0;
   }

   public BitMask(long bits) {
      this.bits = bits;
   }

   private boolean containsAll(BitMask bitMask) {
      return (bits & bitMask.bits) == bitMask.bits;
   }

   public final long getBits() {
      return this.bits;
   }

   private void clear() {
      this.bits = 0;
   }

   public final BitMask setBit(int index) {
      if (index <= 0 || index > 63) {
         throw new IndexOutOfBoundsException();
      }

      this.bits = this.bits | (1L << (index - 1));
      return this;
   }

   private BitMask clearBit(int index) {
      if (index <= 0 || index > 63) {
         throw new IndexOutOfBoundsException();
      }
      bits &= ~(1L << (index - 1));
      return this;
   }

   /**
    * Accepts 0 and reports false for it, although setBit rejects 0; for example isBitSet(3) tests
    * mask 0x4.
    */
   public final boolean isBitSet(int index) {
      if (index < 0 || index > 63) {
         throw new IndexOutOfBoundsException(Integer.toString(index));
      }

      if (index == 0) {
         return false;
      }

      return ((bits & (1L << (index - 1))) != 0);
   }

}
