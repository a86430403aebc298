// Stand-in for the PAX device SDK: the PayPass (Mastercard) kernel. It keeps the data objects the application
// sets, reads the final-select data, and runs the transaction with the card in
// com.pax.standin.Device.contactlessCard: records, path from the card's AIP (M/Chip or mag-stripe), a
// cryptogram the card computes (ARQC: the stand-in reader always asks to go online) and the outcome (DF8129).
package com.pax.jemv.paypass.api;

import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.EMV_CAPK;
import com.pax.jemv.clcommon.TransactionPath;
import com.pax.standin.Card;
import com.pax.standin.Device;
import com.pax.standin.Tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClssPassApi {
    private static final Map<Integer, byte[]> tags = new HashMap<>();
    private static final List<EMV_CAPK> capks = new ArrayList<>();
    private static Card.App cardApp;
    private static boolean recordsRead;

    public static void Clss_DelAllCAPK_MC_MChip() {
        capks.clear();
    }

    public static int Clss_AddCAPK_MC_MChip(EMV_CAPK capk) {
        if (capk == null || capk.rID == null || capk.modul == null) {
            return -30;
        }
        // The keys are stored but never used. This stub performs no offline data authentication
        // (CDA), which the PayPass kernel does with these CA keys.
        capks.add(capk);
        return 0;
    }

    public static int Clss_CoreInit_MC(byte transType) {
        tags.clear();
        cardApp = null;
        recordsRead = false;
        return 0;
    }

    public static int Clss_SetFinalSelectData_MC(byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length) {
            return -30;
        }
        try {
            Tlv.parse(data, 0, len, tags);
        } catch (RuntimeException e) {
            return -35;
        }
        return tags.containsKey(0x84) ? 0 : -35;
    }

    public static int Clss_SetTLVDataList_MC(byte[] list, int len) {
        if (list == null || len <= 0 || len > list.length) {
            return -30;
        }
        try {
            Tlv.parse(list, 0, len, tags);
        } catch (RuntimeException e) {
            return -9;
        }
        return 0;
    }

    public static void Clss_SetTagPresent_MC(byte[] tag, byte present) {
        if (tag != null && tag.length > 0 && present != 0) {
            tags.putIfAbsent(readTag(tag), new byte[0]);
        }
    }

    private static int readTag(byte[] b) {
        int t = 0;
        for (byte x : b) {
            t = (t << 8) | (x & 0xFF);
        }
        return t;
    }

    /** The value of the tag in tagList (leading zero bytes ignored). */
    public static int Clss_GetTLVDataList_MC(byte[] tagList, byte tagListLen, int expectLen, ByteArray out) {
        if (tagList == null || tagListLen <= 0 || tagListLen > tagList.length) {
            return -30;
        }
        byte[] v = tags.get(readTag(Arrays.copyOf(tagList, tagListLen)));
        if (v == null) {
            return -17;
        }
        if (v.length > expectLen || v.length > out.data.length) {
            return -18;
        }
        return Tlv.copyOut(v, out);
    }

    public static int Clss_InitiateApp_MC() {
        Card card = Device.contactlessCard;
        byte[] aid = tags.get(0x84);
        if (card == null || aid == null) {
            return -2;
        }
        for (Card.App app : card.apps) {
            if (Arrays.equals(app.aid, aid)) {
                cardApp = app;
            }
        }
        if (cardApp == null || !cardApp.data.containsKey(0x82)) {
            return -9;
        }
        tags.put(0x82, cardApp.data.get(0x82).clone());
        return 0;
    }

    /** READ RECORD; the path is M/Chip (6) when the card's AIP offers EMV mode, else mag-stripe (5). */
    public static int Clss_ReadData_MC(TransactionPath path) {
        if (cardApp == null) {
            return -30;
        }
        // The whole card data set is copied in one step. There is no GPO built from a PDOL and no
        // reading of records listed in an AFL, unlike the kernel's GPO and READ RECORD exchange.
        for (Map.Entry<Integer, byte[]> e : cardApp.data.entrySet()) {
            tags.put(e.getKey(), e.getValue().clone());
        }
        byte[] aip = tags.get(0x82);
        path.path = aip.length > 1 && (aip[1] & 0x80) != 0 ? 6 : 5;
        recordsRead = true;
        return 0;
    }

    public static int Clss_TransProc_MC_Mag(ACType ac) {
        return generateAc(ac);
    }

    public static int Clss_TransProc_MC_MChip(ACType ac) {
        return generateAc(ac);
    }

    private static int generateAc(ACType ac) {
        if (!recordsRead) {
            return -30;
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int t : new int[]{0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x9F37}) {
            in.writeBytes(tags.getOrDefault(t, new byte[0]));
        }
        tags.put(0x9F26, cardApp.generateAc(in.toByteArray()));
        tags.put(0x9F36, cardApp.data.get(0x9F36).clone());
        tags.put(0x9F27, new byte[]{(byte) 0x80});
        // outcome parameter set: online request, no CVM
        tags.put(0xDF8129, new byte[]{0x30, 0x00, (byte) 0xF0, 0x10, 0x00, 0x00, 0x00, (byte) 0xFF});
        ac.type = 2;
        return 0;
    }

    public static int Clss_ReadVerInfo_MC(ByteArray out) {
        return Tlv.copyOut("stand-in PayPass 1.0".getBytes(), out);
    }
}
