// Stand-in for the PAX device SDK: the contactless entry point. Pre-processing (reader limits of each
// combination against the amount), PPSE selection against the card in com.pax.standin.Device.contactlessCard
// (the card's applications matched with the combinations into a candidate list by priority) and final selection
// (the selected application's FCI and kernel id).
package com.pax.jemv.entrypoint.api;

import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.Clss_CandListEx;
import com.pax.jemv.clcommon.Clss_Combination;
import com.pax.jemv.clcommon.Clss_PreProcInterInfo;
import com.pax.jemv.clcommon.Clss_TransParam;
import com.pax.jemv.clcommon.KernType;
import com.pax.standin.Card;
import com.pax.standin.Device;
import com.pax.standin.Tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClssEntryApi {
    private static final List<Clss_Combination> combinations = new ArrayList<>();
    private static final List<Clss_PreProcInterInfo> indicators = new ArrayList<>();
    private static final List<Clss_CandListEx> candidates = new ArrayList<>();
    private static final List<byte[]> aidList = new ArrayList<>();
    private static byte[] extendFunction = new byte[3];
    private static byte[] amount = new byte[0];
    private static Clss_TransParam transParam;
    private static Clss_CandListEx selected;
    private static byte[] finalSelectData = new byte[0];

    public static int Clss_CoreInit_Entry() {
        combinations.clear();
        indicators.clear();
        candidates.clear();
        selected = null;
        transParam = null;
        return 0;
    }

    public static int Clss_SetExtendFunction_Entry(byte[] functions) {
        if (functions == null) {
            return -30;
        }
        extendFunction = functions.clone();
        return 0;
    }

    public static void Clss_DelAllCombination_Entry() {
        combinations.clear();
    }

    public static int Clss_AddCombination_Entry(Clss_Combination c) {
        if (c == null || c.aucAID == null || c.ucAidLen <= 0 || c.ucAidLen > c.aucAID.length) {
            return -30;
        }
        if (combinations.size() >= 32) {
            return -18;
        }
        // the caller reuses its object for every combination: keep a copy
        Clss_Combination k = new Clss_Combination();
        k.ulTermFLmt = c.ulTermFLmt;
        k.aucRdClssTxnLmt = c.aucRdClssTxnLmt;
        k.aucRdCVMLmt = c.aucRdCVMLmt;
        k.aucRdClssFLmt = c.aucRdClssFLmt;
        k.aucAID = Arrays.copyOf(c.aucAID, c.ucAidLen);
        k.aucReaderTTQ = c.aucReaderTTQ == null ? new byte[4] : Arrays.copyOf(c.aucReaderTTQ, 4);
        k.aucKernelID = Arrays.copyOf(c.aucKernelID, 8);
        k.ucTermFLmtFlg = c.ucTermFLmtFlg;
        k.ucRdClssTxnLmtFlg = c.ucRdClssTxnLmtFlg;
        k.ucRdCVMLmtFlg = c.ucRdCVMLmtFlg;
        k.ucRdClssFLmtFlg = c.ucRdClssFLmtFlg;
        k.ucAidLen = c.ucAidLen;
        k.ucKernIDLen = c.ucKernIDLen;
        k.ucZeroAmtNoAllowed = c.ucZeroAmtNoAllowed;
        k.ucStatusCheckFlg = c.ucStatusCheckFlg;
        combinations.add(k);
        return 0;
    }

    public static void Clss_SetAmount_Entry(byte[] amt) {
        amount = amt == null ? new byte[0] : amt.clone();
    }

    /** Book B pre-processing: per combination, the reader limits against the amount. */
    public static int Clss_PreTransProc_Entry(Clss_TransParam tp) {
        if (tp == null || combinations.isEmpty()) {
            return -30;
        }
        transParam = tp;
        indicators.clear();
        boolean anyAllowed = false;
        for (Clss_Combination c : combinations) {
            Clss_PreProcInterInfo p = new Clss_PreProcInterInfo();
            p.aucAID = Arrays.copyOf(c.aucAID, 17);
            p.aucReaderTTQ = c.aucReaderTTQ.clone();
            p.aucReaderTTQ[1] &= 0x3F;
            long a = tp.ulAmntAuth;
            if (c.ucRdClssTxnLmtFlg != 0 && a >= limit(c.aucRdClssTxnLmt)) {
                p.ucRdCLTxnLmtExceed = 1;
                p.ucCLAppNotAllowed = 1;
            }
            if (c.ucZeroAmtNoAllowed != 0 && a == 0) {
                p.ucCLAppNotAllowed = 1;
            }
            if (c.ucRdCVMLmtFlg != 0 && a >= limit(c.aucRdCVMLmt)) {
                p.ucRdCVMLmtExceed = 1;
                p.aucReaderTTQ[1] |= 0x40; // CVM required
            }
            if ((c.ucRdClssFLmtFlg != 0 && a > limit(c.aucRdClssFLmt)) || (c.ucTermFLmtFlg != 0 && a > c.ulTermFLmt)) {
                p.ucRdCLFLmtExceed = 1;
                p.aucReaderTTQ[1] |= (byte) 0x80; // online cryptogram required
            }
            // ucStatusCheckFlg is copied but never read, so unlike Book B pre-processing, an
            // amount of one currency unit does not set 'online cryptogram required' in the TTQ.
            anyAllowed |= p.ucCLAppNotAllowed == 0;
            indicators.add(p);
        }
        return anyAllowed ? 0 : -23;
    }

    private static long limit(byte[] bcd) {
        return bcd == null ? Long.MAX_VALUE : Tlv.fromBcd(bcd);
    }

    public static void Clss_DelAllAidList_Entry() {
        aidList.clear();
    }

    /**
     * selFlag and kernType are ignored, and this list is never consulted later. Clss_AppSlt_Entry
     * matches the card's AIDs by prefix against the combinations instead, whereas the library
     * builds candidates from this list, with selFlag choosing exact or partial matching.
     */
    public static int Clss_AddAidList_Entry(byte[] aid, byte aidLen, byte selFlag, byte kernType) {
        if (aid == null || aidLen <= 0 || aidLen > aid.length) {
            return -30;
        }
        if (aidList.size() >= 32) {
            return -18;
        }
        aidList.add(Arrays.copyOf(aid, aidLen));
        return 0;
    }

    private static Clss_Combination combinationFor(byte[] aid) {
        for (int i = 0; i < combinations.size(); i++) {
            Clss_Combination c = combinations.get(i);
            if (aid.length >= c.aucAID.length && Arrays.equals(c.aucAID, Arrays.copyOf(aid, c.aucAID.length))
                    && indicators.get(i).ucCLAppNotAllowed == 0) {
                return c;
            }
        }
        return null;
    }

    private static Card.App cardApp(byte[] aid) {
        Card card = Device.contactlessCard;
        if (card != null) {
            for (Card.App app : card.apps) {
                if (Arrays.equals(app.aid, aid)) {
                    return app;
                }
            }
        }
        return null;
    }

    /** SELECT PPSE: builds the candidate list from the card's directory and the allowed combinations. */
    public static int Clss_AppSlt_Entry(int slot, int readLogFlag) {
        // slot and readLogFlag are never read. The library exchanges SELECT PPSE with the card
        // through the given slot, while this stub reads the card object directly.
        if (transParam == null) {
            return -30;
        }
        Card card = Device.contactlessCard;
        if (card == null) {
            return -2;
        }
        candidates.clear();
        selected = null;
        List<Card.App> apps = new ArrayList<>(card.apps);
        apps.sort((a, b) -> Integer.compare(a.priority == 0 ? 16 : a.priority, b.priority == 0 ? 16 : b.priority));
        for (Card.App app : apps) {
            Clss_Combination c = combinationFor(app.aid);
            if (c == null) {
                continue;
            }
            Clss_CandListEx e = new Clss_CandListEx();
            System.arraycopy(app.aid, 0, e.aucIccAID, 0, app.aid.length);
            e.ucIccAidLen = (byte) app.aid.length;
            byte[] label = app.label.getBytes();
            System.arraycopy(label, 0, e.aucAppLabel, 0, Math.min(16, label.length));
            e.ucAppLabelLen = (byte) Math.min(16, label.length);
            e.ucPriority = (byte) app.priority;
            System.arraycopy(c.aucAID, 0, e.aucTmAID, 0, c.aucAID.length);
            e.ucTmAidLen = c.ucAidLen;
            byte[] kernel = app.data.get(0x9F2A); // kernel identifier asked for by the card
            e.aucKernelID = Arrays.copyOf(kernel != null ? kernel : Arrays.copyOf(c.aucKernelID, c.ucKernIDLen), 8);
            e.ucKernIDLen = (byte) (kernel != null ? kernel.length : c.ucKernIDLen);
            candidates.add(e);
        }
        return candidates.isEmpty() ? -6 : 0;
    }

    /** FINAL SELECT of the first candidate: its AID, FCI and kernel. */
    public static int Clss_FinalSelect_Entry(KernType kernType, ByteArray aidOut) {
        if (candidates.isEmpty()) {
            return -6;
        }
        selected = candidates.get(0);
        Card.App app = cardApp(Arrays.copyOf(selected.aucIccAID, selected.ucIccAidLen));
        if (app == null) {
            return -2;
        }
        System.arraycopy(app.aid, 0, aidOut.data, 0, app.aid.length);
        aidOut.length = app.aid.length;
        kernType.kernType = selected.aucKernelID[0];
        // The FCI is assembled from the stored application data and holds only tags 50, 87, 9F38,
        // 5F2D and BF0C. It is not the card's real response to SELECT AID, so any other FCI data a
        // card would return is missing.
        ByteArrayOutputStream a5 = new ByteArrayOutputStream();
        a5.writeBytes(Tlv.build(0x50, app.label.getBytes()));
        a5.writeBytes(Tlv.build(0x87, new byte[]{(byte) app.priority}));
        for (int t : new int[]{0x9F38, 0x5F2D, 0xBF0C}) {
            if (app.data.containsKey(t)) {
                a5.writeBytes(Tlv.build(t, app.data.get(t)));
            }
        }
        ByteArrayOutputStream fci = new ByteArrayOutputStream();
        fci.writeBytes(Tlv.build(0x84, app.aid));
        fci.writeBytes(Tlv.build(0xA5, a5.toByteArray()));
        finalSelectData = Tlv.build(0x6F, fci.toByteArray());
        return 0;
    }

    /** Function 1: the selected kernel id, length first. */
    public static int Clss_GetExtendFunction_Entry(int function, ByteArray out, int len) {
        if (function != 1 || selected == null || len < selected.ucKernIDLen + 1) {
            return -30;
        }
        out.data[0] = selected.ucKernIDLen;
        System.arraycopy(selected.aucKernelID, 0, out.data, 1, selected.ucKernIDLen);
        out.length = selected.ucKernIDLen + 1;
        return 0;
    }

    public static int Clss_GetFinalSelectData_Entry(ByteArray out) {
        if (selected == null) {
            return -30;
        }
        return Tlv.copyOut(finalSelectData, out);
    }

    public static int Clss_GetCandListEx_Entry(Clss_CandListEx[] list) {
        if (list == null) {
            return -30;
        }
        int n = Math.min(list.length, candidates.size());
        for (int i = 0; i < n; i++) {
            Clss_CandListEx s = candidates.get(i);
            Clss_CandListEx d = list[i];
            System.arraycopy(s.aucIccAID, 0, d.aucIccAID, 0, 17);
            d.ucIccAidLen = s.ucIccAidLen;
            System.arraycopy(s.aucAppLabel, 0, d.aucAppLabel, 0, 17);
            d.ucAppLabelLen = s.ucAppLabelLen;
            d.ucPriority = s.ucPriority;
            System.arraycopy(s.aucTmAID, 0, d.aucTmAID, 0, 17);
            d.ucTmAidLen = s.ucTmAidLen;
            System.arraycopy(s.aucKernelID, 0, d.aucKernelID, 0, 8);
            d.ucKernIDLen = s.ucKernIDLen;
        }
        return n;
    }

    public static int Clss_GetPreProcInterFlgByAid_Entry(byte[] aid, byte aidLen, byte[] kernelId, byte flag, Clss_PreProcInterInfo out) {
        if (aid == null || aidLen <= 0) {
            return -30;
        }
        for (int i = 0; i < combinations.size(); i++) {
            Clss_Combination c = combinations.get(i);
            if (Arrays.equals(c.aucAID, Arrays.copyOf(aid, aidLen))
                    && (kernelId == null || kernelId.length == 0 || c.aucKernelID[0] == kernelId[0])) {
                Clss_PreProcInterInfo p = indicators.get(i);
                out.aucAID = p.aucAID.clone();
                out.aucReaderTTQ = p.aucReaderTTQ.clone();
                out.ucRdCLFLmtExceed = p.ucRdCLFLmtExceed;
                out.ucRdCLTxnLmtExceed = p.ucRdCLTxnLmtExceed;
                out.ucCLAppNotAllowed = p.ucCLAppNotAllowed;
                out.ucRdCVMLmtExceed = p.ucRdCVMLmtExceed;
                return 0;
            }
        }
        return -16;
    }

    public static void Clss_DelCurCandApp_Entry() {
        if (selected != null) {
            candidates.remove(selected);
            selected = null;
        }
    }

    public static int Clss_SetCandListEx_Entry(Clss_CandListEx[] list, int count) {
        if (list == null || count < 0 || count > list.length) {
            return -30;
        }
        candidates.clear();
        candidates.addAll(Arrays.asList(list).subList(0, count));
        return 0;
    }
}
