// Stand-in for the PAX device SDK: a payment card as a test or example hands it to the stand-in terminal
// (its EMV applications with their data, its offline PIN). The card computes its own cryptograms.
package com.pax.standin;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Card {
    public final List<App> apps = new ArrayList<>();
    /** Digits of the offline PIN, null when the card has none. */
    public String offlinePin;
    public int pinTriesLeft = 3;
    /** Contactless UID. */
    public byte[] uid = new byte[]{1, 2, 3, 4};

    /** Adds an application: its AID and label, its priority (1 highest, 0 none) and its records as BER-TLV hex. */
    public Card app(String aidHex, String label, int priority, String recordsHex) {
        App app = new App(Tlv.hex(aidHex), label, priority);
        byte[] records = Tlv.hex(recordsHex);
        Tlv.parse(records, 0, records.length, app.data);
        apps.add(app);
        return this;
    }

    public static class App {
        public final byte[] aid;
        public final String label;
        public final int priority;
        public final Map<Integer, byte[]> data = new HashMap<>();
        private int atc;

        App(byte[] aid, String label, int priority) {
            this.aid = aid;
            this.label = label;
            this.priority = priority;
        }

        /** GENERATE AC: raises the ATC and returns the cryptogram over the card's PAN, the ATC and the input. */
        public byte[] generateAc(byte[] input) {
            atc++;
            data.put(0x9F36, new byte[]{(byte) (atc >> 8), (byte) atc});
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] pan = data.get(0x5A);
                md.update(pan != null ? pan : aid);
                md.update(ByteBuffer.allocate(4).putInt(atc).array());
                md.update(input);
                byte[] ac = new byte[8];
                System.arraycopy(md.digest(), 0, ac, 0, 8);
                return ac;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
