// Stand-in for the PAX device SDK: the PayWave (Visa qVSDC) kernel. It reads the final-select data, takes the
// reader and transaction data, and runs the transaction with the card in com.pax.standin.Device.contactlessCard:
// GPO answered from the TTQ and the card's CTQ (9F6C), the card's records, a cryptogram the card computes,
// processing restrictions (expiry), fDDA (CA key lookup) and the CVM decision.
package com.pax.jemv.paywave.api;

import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.Clss_PreProcInterInfo;
import com.pax.jemv.clcommon.Clss_ProgramID_II;
import com.pax.jemv.clcommon.Clss_ReaderParam;
import com.pax.jemv.clcommon.Clss_SchemeID_Info;
import com.pax.jemv.clcommon.Clss_TransParam;
import com.pax.jemv.clcommon.Clss_VisaAidParam;
import com.pax.jemv.clcommon.DDAFlag;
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

public class ClssWaveApi {
    private static final Map<Integer, byte[]> tags = new HashMap<>();
    private static final List<EMV_CAPK> capks = new ArrayList<>();
    private static Clss_ReaderParam readerParam = new Clss_ReaderParam();
    private static Clss_VisaAidParam aidParam;
    private static Clss_TransParam transParam;
    private static Card.App cardApp;
    private static boolean processed;
    private static boolean appNotAllowed;

    public static int Clss_CoreInit_Wave() {
        tags.clear();
        cardApp = null;
        transParam = null;
        processed = false;
        return 0;
    }

    public static int Clss_SetFinalSelectData_Wave(byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length) {
            return -30;
        }
        try {
            Tlv.parse(data, 0, len, tags);
        } catch (RuntimeException e) {
            return -9;
        }
        if (!tags.containsKey(0x84)) {
            return -9;
        }
        return 0;
    }

    public static int Clss_GetReaderParam_Wave(Clss_ReaderParam rp) {
        rp.aucTmTransCur = readerParam.aucTmTransCur;
        rp.ucTmTransCurExp = readerParam.ucTmTransCurExp;
        rp.aucTmID = readerParam.aucTmID;
        rp.aucTmCntrCode = readerParam.aucTmCntrCode;
        rp.aucTmCap = readerParam.aucTmCap;
        rp.aucTmCapAd = readerParam.aucTmCapAd;
        rp.ucTmType = readerParam.ucTmType;
        return 0;
    }

    public static int Clss_SetReaderParam_Wave(Clss_ReaderParam rp) {
        if (rp == null || rp.aucTmCntrCode == null || rp.aucTmTransCur == null) {
            return -30;
        }
        readerParam = rp;
        tags.put(0x9F1A, rp.aucTmCntrCode);
        tags.put(0x5F2A, rp.aucTmTransCur);
        tags.put(0x9F35, new byte[]{rp.ucTmType});
        if (rp.aucTmCap != null) {
            tags.put(0x9F33, rp.aucTmCap);
        }
        return 0;
    }

    public static void Clss_SetRdSchemeInfo_Wave(byte count, Clss_SchemeID_Info[] schemes) {
    }

    public static int Clss_SetVisaAidParam_Wave(Clss_VisaAidParam p) {
        if (p == null) {
            return -30;
        }
        aidParam = p;
        tags.put(0x9F1B, java.nio.ByteBuffer.allocate(4).putInt((int) p.ulTermFLmt).array()); // terminal floor limit
        return 0;
    }

    public static void Clss_SetDRLParam_II_Wave(Clss_ProgramID_II p) {
    }

    public static int Clss_SetTLVData_Wave(short tag, byte[] value, int len) {
        return Tlv.set(tags, tag, value, len);
    }

    public static int Clss_GetTLVData_Wave(short tag, ByteArray out) {
        return Tlv.get(tags, tag, out);
    }

    public static int Clss_SetTransData_Wave(Clss_TransParam tp, Clss_PreProcInterInfo info) {
        if (tp == null || info == null) {
            return -30;
        }
        transParam = tp;
        appNotAllowed = info.ucCLAppNotAllowed != 0;
        tags.put(0x9F66, info.aucReaderTTQ.clone());
        tags.put(0x9A, tp.aucTransDate.clone());
        tags.put(0x9F21, tp.aucTransTime.clone());
        tags.put(0x9C, new byte[]{tp.ucTransType});
        return 0;
    }

    /** GPO and READ RECORD with the card; the card answers TC, ARQC or AAC on the qVSDC path. */
    public static int Clss_Proctrans_Wave(TransactionPath path, ACType ac) {
        if (transParam == null) {
            return -42;
        }
        Card card = Device.contactlessCard;
        byte[] aid = tags.get(0x84);
        cardApp = null;
        if (card != null) {
            for (Card.App app : card.apps) {
                if (Arrays.equals(app.aid, aid)) {
                    cardApp = app;
                }
            }
        }
        if (cardApp == null) {
            return -2;
        }
        byte[] ttq = tags.get(0x9F66);
        if ((ttq[0] & 0x20) == 0 || appNotAllowed) { // qVSDC not supported by the reader, or a reader limit exceeded
            return -23;
        }
        for (Map.Entry<Integer, byte[]> e : cardApp.data.entrySet()) {
            tags.put(e.getKey(), e.getValue().clone());
        }
        // amounts the application did not set as data objects come from the transaction data
        tags.putIfAbsent(0x9F02, Tlv.bcd(transParam.ulAmntAuth, 6));
        tags.putIfAbsent(0x9F03, Tlv.bcd(transParam.ulAmntOther, 6));
        tags.put(0x4F, cardApp.aid.clone());
        byte[] un = new byte[4];
        System.arraycopy(Device.get().getSys().getRandom(4), 0, un, 0, 4);
        tags.put(0x9F37, un);
        // the card goes online when the reader asks for an online cryptogram (TTQ byte 2 bit 8)
        int type = (ttq[1] & 0x80) != 0 ? 2 : 1;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int t : new int[]{0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x9F66}) {
            in.writeBytes(tags.getOrDefault(t, new byte[0]));
        }
        in.write(type);
        tags.put(0x9F26, cardApp.generateAc(in.toByteArray()));
        tags.put(0x9F36, cardApp.data.get(0x9F36).clone());
        tags.put(0x9F27, new byte[]{(byte) (type << 6)});
        path.path = 2;
        ac.type = type;
        processed = true;
        return 0;
    }

    /** Processing restrictions: -27 when the card has expired. */
    public static int Clss_ProcRestric_Wave() {
        if (!processed) {
            return -42;
        }
        byte[] exp = tags.get(0x5F24);
        byte[] today = tags.get(0x9A);
        if (exp != null && today != null && Tlv.fromBcd(exp) < Tlv.fromBcd(today)) {
            return -27;
        }
        return 0;
    }

    public static void Clss_DelAllCAPK_Wave() {
        capks.clear();
    }

    public static int Clss_AddCAPK_Wave(EMV_CAPK capk) {
        if (capk == null || capk.rID == null || capk.modul == null) {
            return -30;
        }
        capks.add(capk);
        return 0;
    }

    /** fDDA: passes (flag 1) when the card offers it and the CA key it names is loaded; otherwise flag 0. */
    public static int Clss_CardAuth_Wave(ACType ac, DDAFlag flag) {
        if (!processed) {
            return -42;
        }
        byte[] aip = tags.getOrDefault(0x82, new byte[2]);
        byte[] index = tags.get(0x8F);
        flag.flag = 0;
        if ((aip[0] & 0x20) != 0 && index != null) {
            for (EMV_CAPK c : capks) {
                if (c.keyID == index[0] && Arrays.equals(c.rID, Arrays.copyOf(cardApp.aid, 5))) {
                    flag.flag = 1;
                }
            }
        }
        return 0;
    }

    /** The CVM: none below the CVM limit; above it, what the card's CTQ asks for. */
    public static byte Clss_GetCvmType_Wave() {
        if (!processed) {
            return -42;
        }
        byte[] ttq = tags.get(0x9F66);
        byte[] ctq = tags.getOrDefault(0x9F6C, new byte[2]);
        if ((ctq[1] & 0x80) != 0) {
            return 0x1F; // consumer device CVM performed
        }
        if ((ttq[1] & 0x40) == 0) {
            return 0x00;
        }
        if ((ctq[0] & 0x80) != 0 && (ttq[0] & 0x04) != 0) {
            return 0x11; // online PIN
        }
        if ((ctq[0] & 0x40) != 0 && (ttq[0] & 0x02) != 0) {
            return 0x10; // signature
        }
        return -27; // no common CVM: decline
    }

    public static int Clss_ReadVerInfo_Wave(ByteArray out) {
        return Tlv.copyOut("stand-in PayWave 1.0".getBytes(), out);
    }
}
