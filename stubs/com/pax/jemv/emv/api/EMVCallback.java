// Stand-in for the PAX device SDK: the contact EMV kernel. It runs the EMV steps itself against the card in
// com.pax.standin.Device.contactCard: application selection (terminal AIDs matched against the card's, the
// listener chooses), reading the application data, offline data authentication (CA key lookup and checksum),
// processing restrictions, cardholder verification from the card's CVM list, floor-limit risk management,
// terminal action analysis (TVR against TAC/IAC), GENERATE AC and, after going online, completion and scripts.
package com.pax.jemv.emv.api;

import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.EMV_APPLIST;
import com.pax.jemv.clcommon.EMV_CAPK;
import com.pax.jemv.emv.model.EmvMCKParam;
import com.pax.jemv.emv.model.EmvParam;
import com.pax.standin.Card;
import com.pax.standin.Device;
import com.pax.standin.Tlv;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMVCallback {
    public interface EmvCallbackListener {
        void emvWaitAppSel(int tryCnt, EMV_APPLIST[] list, int appNum);
        void emvInputAmount(long[] amt);
        void emvGetHolderPwd(int tryFlag, int remainCnt, byte[] pin);
        void emvAdviceProc();
        void emvVerifyPINOK();
        int emvSetParam();
        int cRFU1();
        int cRFU2();
        int emvUnknowTLVData(short tag, ByteArray data);
        void certVerify();
    }

    private static final EMVCallback INSTANCE = new EMVCallback();

    private EmvCallbackListener listener;
    private int callBackResult;

    public static EMVCallback getInstance() {
        return INSTANCE;
    }

    public void setCallbackListener(EmvCallbackListener listener) {
        this.listener = listener;
    }

    public void setCallBackResult(int result) {
        this.callBackResult = result;
    }

    // ---- kernel state ----
    private static EmvParam param;
    private static EmvMCKParam mckParam;
    private static byte[] pinLengths;
    private static final List<EMV_APPLIST> terminalApps = new ArrayList<>();
    private static final List<EMV_CAPK> capks = new ArrayList<>();
    private static final Map<Integer, byte[]> tags = new HashMap<>();
    private static Card.App cardApp;
    private static EMV_APPLIST selected;
    private static boolean dataRead;
    private static int lastAc = -1;
    private static final ByteArrayOutputStream scriptResult = new ByteArrayOutputStream();

    private static final int AAC = 0, TC = 1, ARQC = 2;

    private static byte[] tvr() {
        return tags.computeIfAbsent(0x95, t -> new byte[5]);
    }

    private static byte[] tsi() {
        return tags.computeIfAbsent(0x9B, t -> new byte[2]);
    }

    private static byte[] tag(int t) {
        byte[] v = tags.get(t);
        return v != null ? v : new byte[0];
    }

    public static int EMVCoreInit() {
        terminalApps.clear();
        capks.clear();
        tags.clear();
        param = null;
        mckParam = null;
        cardApp = null;
        selected = null;
        dataRead = false;
        return 0;
    }

    public static int EMVSetCallback() {
        return INSTANCE.listener == null ? -30 : 0;
    }

    public static int EMVSetParameter(EmvParam p) {
        if (p == null) {
            return -30;
        }
        param = p;
        put(0x9F4E, p.merchName);
        put(0x9F15, p.merchCateCode);
        put(0x9F16, p.merchId);
        put(0x9F1C, p.termId);
        tags.put(0x9F35, new byte[]{p.terminalType});
        put(0x9F33, p.capability);
        put(0x9F40, p.exCapability);
        tags.put(0x5F36, new byte[]{p.transCurrExp});
        put(0x9F1A, p.countryCode);
        put(0x5F2A, p.transCurrCode);
        tags.put(0x9C, new byte[]{p.transType});
        return 0;
    }

    private static void put(int tag, byte[] v) {
        if (v != null) {
            tags.put(tag, v.clone());
        }
    }

    public static int EMVGetParameter(EmvParam p) {
        if (param == null) {
            return -30;
        }
        p.merchName = param.merchName;
        p.merchCateCode = param.merchCateCode;
        p.merchId = param.merchId;
        p.termId = param.termId;
        p.terminalType = param.terminalType;
        p.capability = param.capability;
        p.exCapability = param.exCapability;
        p.transCurrExp = param.transCurrExp;
        p.referCurrExp = param.referCurrExp;
        p.referCurrCode = param.referCurrCode;
        p.countryCode = param.countryCode;
        p.transCurrCode = param.transCurrCode;
        p.referCurrCon = param.referCurrCon;
        p.transType = param.transType;
        p.forceOnline = param.forceOnline;
        p.getDataPIN = param.getDataPIN;
        p.surportPSESel = param.surportPSESel;
        return 0;
    }

    public static int EMVGetMCKParam(EmvMCKParam p) {
        if (mckParam != null) {
            p.ucBypassPin = mckParam.ucBypassPin;
            p.ucBatchCapture = mckParam.ucBatchCapture;
            p.extmParam = mckParam.extmParam;
        }
        return 0;
    }

    public static int EMVSetMCKParam(EmvMCKParam p) {
        mckParam = p;
        return 0;
    }

    public static int EMVSetPCIModeParam(byte mode, byte[] pinLens, int timeoutMs) {
        if (pinLens == null || pinLens.length == 0 || timeoutMs <= 0) {
            return -30;
        }
        pinLengths = pinLens.clone();
        return 0;
    }

    public static int EMVGetTLVData(short tag, ByteArray out) {
        return Tlv.get(tags, tag, out);
    }

    public static int EMVSetTLVData(short tag, byte[] data, int len) {
        return Tlv.set(tags, tag, data, len);
    }

    public static void EMVDelAllApp() {
        terminalApps.clear();
    }

    public static int EMVAddApp(EMV_APPLIST app) {
        if (app == null || app.aid == null || app.aidLen <= 0 || app.aidLen > app.aid.length) {
            return -30;
        }
        if (terminalApps.size() >= 32) {
            return -18;
        }
        terminalApps.add(app);
        return 0;
    }

    private static boolean matches(EMV_APPLIST t, byte[] cardAid) {
        byte[] aid = Arrays.copyOf(t.aid, t.aidLen);
        if (t.selFlag == 1) { // full match
            return Arrays.equals(aid, cardAid);
        }
        return cardAid.length >= aid.length && Arrays.equals(aid, Arrays.copyOf(cardAid, aid.length));
    }

    public static int EMVAppSelect(int slot, long transNo) {
        Card card = Device.contactCard;
        if (slot != 0 || card == null) {
            return -1;
        }
        // Candidates come only from matching the terminal AID list against the card's
        // applications, and surportPSESel is never consulted. An EMV kernel with PSE selection
        // enabled first reads the card's Payment System Environment directory.
        List<Object[]> candidates = new ArrayList<>();
        for (Card.App app : card.apps) {
            for (EMV_APPLIST t : terminalApps) {
                if (matches(t, app.aid)) {
                    candidates.add(new Object[]{app, t});
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return -6;
        }
        // priority 1 is highest, 0 (none) comes last
        candidates.sort((a, b) -> Integer.compare(rank((Card.App) a[0]), rank((Card.App) b[0])));
        EMV_APPLIST[] list = new EMV_APPLIST[candidates.size()];
        for (int i = 0; i < list.length; i++) {
            Card.App app = (Card.App) candidates.get(i)[0];
            EMV_APPLIST t = (EMV_APPLIST) candidates.get(i)[1];
            list[i] = copy(t);
            list[i].aid = app.aid.clone();
            list[i].aidLen = (byte) app.aid.length;
            list[i].appName = Arrays.copyOf(app.label.getBytes(), 33);
            list[i].priority = (byte) app.priority;
        }
        INSTANCE.callBackResult = 0;
        INSTANCE.listener.emvWaitAppSel(0, list, list.length);
        int choice = INSTANCE.callBackResult;
        if (choice < 0 || choice >= list.length) {
            return -7;
        }
        cardApp = (Card.App) candidates.get(choice)[0];
        selected = list[choice];
        dataRead = false;
        lastAc = -1;
        tags.keySet().removeIf(t -> t != 0x9F02 && t != 0x9F03 && !isTerminalTag(t));
        tags.put(0x4F, cardApp.aid.clone());
        tags.put(0x84, cardApp.aid.clone());
        tags.put(0x50, cardApp.label.getBytes());
        tags.put(0x9F06, Arrays.copyOf(((EMV_APPLIST) candidates.get(choice)[1]).aid, ((EMV_APPLIST) candidates.get(choice)[1]).aidLen));
        tags.put(0x9F09, Arrays.copyOf(selected.version, 2));
        tags.put(0x9F41, Tlv.bcd(transNo, 4));
        tags.put(0x95, new byte[5]);
        tags.put(0x9B, new byte[2]);
        return 0;
    }

    private static boolean isTerminalTag(int t) {
        return t == 0x9F4E || t == 0x9F15 || t == 0x9F16 || t == 0x9F1C || t == 0x9F35 || t == 0x9F33 || t == 0x9F40
                || t == 0x5F36 || t == 0x9F1A || t == 0x5F2A || t == 0x9C;
    }

    private static int rank(Card.App app) {
        int p = app.priority & 0x0F;
        return p == 0 ? 16 : p;
    }

    private static EMV_APPLIST copy(EMV_APPLIST s) {
        EMV_APPLIST d = new EMV_APPLIST();
        d.appName = s.appName.clone();
        d.aid = s.aid.clone();
        d.aidLen = s.aidLen;
        d.selFlag = s.selFlag;
        d.priority = s.priority;
        d.targetPer = s.targetPer;
        d.maxTargetPer = s.maxTargetPer;
        d.floorLimitCheck = s.floorLimitCheck;
        d.randTransSel = s.randTransSel;
        d.velocityCheck = s.velocityCheck;
        d.floorLimit = s.floorLimit;
        d.threshold = s.threshold;
        d.tacDenial = s.tacDenial;
        d.tacOnline = s.tacOnline;
        d.tacDefault = s.tacDefault;
        d.acquierId = s.acquierId;
        d.dDOL = s.dDOL;
        d.tDOL = s.tDOL;
        d.version = s.version;
        d.riskManData = s.riskManData;
        return d;
    }

    public static int EMVGetFinalAppPara(EMV_APPLIST app) {
        if (selected == null) {
            return -17;
        }
        EMV_APPLIST c = copy(selected);
        app.appName = c.appName;
        app.aid = c.aid;
        app.aidLen = c.aidLen;
        app.selFlag = c.selFlag;
        app.priority = c.priority;
        app.targetPer = c.targetPer;
        app.maxTargetPer = c.maxTargetPer;
        app.floorLimitCheck = c.floorLimitCheck;
        app.randTransSel = c.randTransSel;
        app.velocityCheck = c.velocityCheck;
        app.floorLimit = c.floorLimit;
        app.threshold = c.threshold;
        app.tacDenial = c.tacDenial;
        app.tacOnline = c.tacOnline;
        app.tacDefault = c.tacDefault;
        app.acquierId = c.acquierId;
        app.dDOL = c.dDOL;
        app.tDOL = c.tDOL;
        app.version = c.version;
        app.riskManData = c.riskManData;
        return 0;
    }

    public static int EMVModFinalAppPara(EMV_APPLIST app) {
        if (selected == null) {
            return -6;
        }
        if (!Arrays.equals(Arrays.copyOf(app.aid, app.aidLen), Arrays.copyOf(selected.aid, selected.aidLen))) {
            return -16;
        }
        selected = copy(app);
        return 0;
    }

    public static int EMVReadAppData() {
        if (cardApp == null || Device.contactCard == null) {
            return -2;
        }
        // Only the PAN, expiry date and CDOL1 are demanded here, so a card without CDOL2 (8D) is
        // accepted, whereas EMV makes CDOL2 mandatory and a kernel ends the transaction when it is
        // absent.
        for (int mandatory : new int[]{0x5A, 0x5F24, 0x8C}) {
            if (!cardApp.data.containsKey(mandatory)) {
                return -9;
            }
        }
        // All of the application's card data is copied at once, with no READ RECORD over the AFL
        // records as an EMV kernel performs.
        for (Map.Entry<Integer, byte[]> e : cardApp.data.entrySet()) {
            tags.put(e.getKey(), e.getValue().clone());
        }
        dataRead = true;
        return 0;
    }

    public static int EMVGetCAPK(int index, EMV_CAPK capk) {
        if (index < 0 || index >= capks.size()) {
            return -16;
        }
        EMV_CAPK c = capks.get(index);
        capk.rID = c.rID;
        capk.keyID = c.keyID;
        capk.hashInd = c.hashInd;
        capk.arithInd = c.arithInd;
        capk.modul = c.modul;
        capk.modulLen = c.modulLen;
        capk.exponent = c.exponent;
        capk.exponentLen = c.exponentLen;
        capk.expDate = c.expDate;
        capk.checkSum = c.checkSum;
        return 0;
    }

    public static int EMVDelCAPK(byte keyID, byte[] rid) {
        return capks.removeIf(c -> c.keyID == keyID && Arrays.equals(c.rID, rid)) ? 0 : -16;
    }

    public static int EMVAddCAPK(EMV_CAPK capk) {
        if (capk.rID == null || capk.modul == null || capk.exponent == null) {
            return -30;
        }
        if (capk.checkSum != null && capk.checkSum.length == 20 && !Arrays.equals(capk.checkSum, checksum(capk))) {
            return -15; // checksum error
        }
        capks.add(capk);
        return 0;
    }

    /** SHA-1 over RID, index, modulus and exponent. */
    private static byte[] checksum(EMV_CAPK c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(c.rID);
            md.update(c.keyID);
            md.update(c.modul, 0, c.modulLen);
            md.update(c.exponent, 0, c.exponentLen);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int EMVCardAuth() {
        if (!dataRead) {
            return -2;
        }
        byte[] aip = tag(0x82);
        boolean sda = aip.length > 0 && (aip[0] & 0x40) != 0;
        boolean dda = aip.length > 0 && (aip[0] & 0x20) != 0;
        if (!sda && !dda) {
            tvr()[0] |= (byte) 0x80; // offline data authentication not performed
            return 0;
        }
        tsi()[0] |= (byte) 0x80;
        byte[] index = tag(0x8F);
        if (index.length == 0) {
            tvr()[0] |= (byte) 0x20; // ICC data missing
        }
        // Authentication passes whenever a CA key with the card's index and the AID's first five
        // bytes as RID is loaded. No issuer or ICC certificate is recovered or verified, unlike an
        // EMV kernel, which also sets the SDA/DDA failed bit when signature verification fails.
        boolean keyFound = false;
        for (EMV_CAPK c : capks) {
            if (index.length > 0 && c.keyID == index[0] && Arrays.equals(c.rID, Arrays.copyOf(cardApp.aid, 5))) {
                keyFound = true;
            }
        }
        if (!keyFound) {
            tvr()[0] |= (byte) (dda ? 0x08 : 0x40); // DDA / SDA failed
        }
        return 0;
    }

    public static int EMVSetAmount(byte[] authAmount, byte[] otherAmount) {
        if (authAmount == null || authAmount.length != 6 || otherAmount == null || otherAmount.length != 6
                || !isBcd(authAmount) || !isBcd(otherAmount)) {
            return -9;
        }
        tags.put(0x9F02, authAmount.clone());
        tags.put(0x9F03, otherAmount.clone());
        return 0;
    }

    private static boolean isBcd(byte[] b) {
        for (byte x : b) {
            if ((x & 0x0F) > 9 || ((x >> 4) & 0x0F) > 9) {
                return false;
            }
        }
        return true;
    }

    /** Asks the application for a terminal data element the kernel lacks. */
    private static void askTerminal(int tag, int len) {
        if (!tags.containsKey(tag)) {
            ByteArray b = new ByteArray(len);
            b.length = len;
            if (INSTANCE.listener.emvUnknowTLVData((short) tag, b) == 0) {
                tags.put(tag, Arrays.copyOf(b.data, len));
            }
        }
    }

    public static int EMVStartTrans(long authAmount, long otherAmount, ACType ac) {
        if (!dataRead || Device.contactCard == null) {
            return -30;
        }
        tags.put(0x9F02, Tlv.bcd(authAmount, 6));
        tags.put(0x9F03, Tlv.bcd(otherAmount, 6));
        tags.put(0x81, Arrays.copyOfRange(java.nio.ByteBuffer.allocate(8).putLong(authAmount).array(), 4, 8));
        askTerminal(0x9A, 3);
        askTerminal(0x9F21, 3);
        askTerminal(0x9F37, 4);
        askTerminal(0x9F1E, 8);

        // processing restrictions
        long today = Tlv.fromBcd(tag(0x9A));
        // Processing restrictions cover only the expiry and effective dates. The application
        // version and application usage control checks, which an EMV kernel also runs, never set
        // their TVR bits here.
        if (Tlv.fromBcd(tag(0x5F24)) < today) {
            tvr()[1] |= 0x40; // expired application
        }
        if (tags.containsKey(0x5F25) && Tlv.fromBcd(tag(0x5F25)) > today) {
            tvr()[1] |= 0x20; // application not yet effective
        }

        // cardholder verification
        byte[] aip = tag(0x82);
        if (aip.length > 0 && (aip[0] & 0x10) != 0) {
            verifyCardholder(authAmount);
            tsi()[0] |= 0x40;
        } else {
            tags.put(0x9F34, new byte[]{0x3F, 0x00, 0x00});
        }

        // terminal risk management
        if (selected.floorLimitCheck != 0 && authAmount >= selected.floorLimit) {
            tvr()[3] |= (byte) 0x80; // floor limit exceeded
        }
        // Terminal risk management here is only the floor-limit check. randTransSel, velocityCheck
        // and the target percentages have no effect, whereas an EMV kernel also performs random
        // transaction selection and velocity checking.
        tsi()[0] |= 0x08;

        // terminal action analysis
        int type;
        if (hits(selected.tacDenial, 0x9F0E)) {
            type = AAC;
        } else if ((param != null && param.forceOnline != 0) || hits(selected.tacOnline, 0x9F0F)) {
            type = ARQC;
        } else {
            type = TC;
        }
        tsi()[0] |= 0x20; // card risk management performed
        // The requested cryptogram type is always reported as the result. A real EMV card may
        // answer GENERATE AC with a lower type, such as an AAC for a TC or ARQC request, and the
        // kernel passes back the card's decision.
        generateAc(type);
        ac.type = type;
        return 0;
    }

    /** TVR against the terminal action code and the card's issuer action code. */
    private static boolean hits(byte[] tac, int iacTag) {
        byte[] tvr = tvr();
        byte[] iac = tag(iacTag);
        for (int i = 0; i < 5; i++) {
            int mask = (tac != null && tac.length > i ? tac[i] : 0) | (iac.length > i ? iac[i] : 0);
            if ((tvr[i] & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void generateAc(int type) {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int t : new int[]{0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37}) {
            in.writeBytes(tag(t));
        }
        in.write(type);
        tags.put(0x9F26, cardApp.generateAc(in.toByteArray()));
        tags.put(0x9F36, cardApp.data.get(0x9F36).clone());
        tags.put(0x9F27, new byte[]{(byte) (type << 6)});
        lastAc = type;
    }

    private static void verifyCardholder(long amount) {
        byte[] cvm = tag(0x8E);
        byte[] cap = tag(0x9F33);
        int capCvm = cap.length > 1 ? cap[1] & 0xFF : 0;
        long x = cvm.length >= 8 ? java.nio.ByteBuffer.wrap(cvm, 0, 4).getInt() & 0xFFFFFFFFL : 0;
        long y = cvm.length >= 8 ? java.nio.ByteBuffer.wrap(cvm, 4, 4).getInt() & 0xFFFFFFFFL : 0;
        for (int i = 8; i + 1 < cvm.length; i += 2) {
            int rule = cvm[i] & 0xFF;
            int cond = cvm[i + 1] & 0xFF;
            // Only condition codes 00, 03 and 06 to 09 can apply, and 06 to 09 ignore whether the
            // transaction is in the application currency. EMV also defines codes 01, 02, 04 and 05
            // for cash and cashback cases. Under code 03, EMV skips a CVM the terminal does not
            // support instead of failing it.
            boolean applies = cond == 0x00 || cond == 0x03 || (cond == 0x06 && amount < x) || (cond == 0x07 && amount > x)
                    || (cond == 0x08 && amount < y) || (cond == 0x09 && amount > y);
            if (!applies) {
                continue;
            }
            boolean ok;
            int result = 0x02; // successful
            switch (rule & 0x3F) {
                case 0x02: // enciphered PIN verified online
                    if ((capCvm & 0x40) == 0) {
                        ok = false;
                        break;
                    }
                    INSTANCE.callBackResult = 0;
                    INSTANCE.listener.emvGetHolderPwd(0, 3, null);
                    ok = INSTANCE.callBackResult == 0;
                    if (ok) {
                        tvr()[2] |= 0x04; // online PIN entered
                        result = 0x00; // unknown until the host checks it
                    } else {
                        tvr()[2] |= 0x08; // PIN pad present but PIN not entered
                    }
                    break;
                case 0x01: // plaintext PIN verified by the ICC
                    if ((capCvm & 0x80) == 0 || Device.contactCard.offlinePin == null) {
                        ok = false;
                        break;
                    }
                    ok = offlinePin();
                    break;
                case 0x1E:
                    ok = (capCvm & 0x20) != 0;
                    result = 0x00;
                    break;
                case 0x1F:
                    ok = (capCvm & 0x08) != 0;
                    break;
                // Offline enciphered PIN and the combined PIN-and-signature methods fall here and
                // always fail, although EMV defines them.
                default:
                    ok = false;
            }
            if (ok) {
                tags.put(0x9F34, new byte[]{(byte) rule, (byte) cond, (byte) result});
                return;
            }
            if ((rule & 0x40) == 0) {
                break; // fail cardholder verification if this CVM is unsuccessful
            }
        }
        tvr()[2] |= (byte) 0x80; // cardholder verification not successful
        tags.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
    }

    /** Offline plaintext PIN: the application is told, the PED takes the PIN and the card checks it. */
    private static boolean offlinePin() {
        Card card = Device.contactCard;
        int tryFlag = 0;
        while (card.pinTriesLeft > 0) {
            INSTANCE.callBackResult = 0;
            INSTANCE.listener.emvGetHolderPwd(tryFlag, card.pinTriesLeft, new byte[]{0});
            String pin = Device.keypad.poll();
            if (INSTANCE.callBackResult != 0 || pin == null) {
                tvr()[2] |= 0x08;
                return false;
            }
            if (pin.equals(card.offlinePin)) {
                INSTANCE.listener.emvVerifyPINOK();
                return true;
            }
            card.pinTriesLeft--;
            tryFlag = 1;
        }
        tvr()[2] |= 0x20; // PIN try limit exceeded
        return false;
    }

    /** status: 0 approved online, 1 could not go online, 2 referral, 3 declined online. */
    public static int EMVCompleteTrans(int status, byte[] script, int scriptLen, ACType ac) {
        if (lastAc != ARQC) {
            return -30;
        }
        scriptResult.reset();
        Map<Integer, byte[]> issuer = new HashMap<>();
        if (script != null && scriptLen > 0) {
            try {
                parseScripts(script, scriptLen, issuer);
            } catch (RuntimeException e) {
                return -9;
            }
        }
        int type;
        if (status == 0) {
            type = TC;
        } else if (status == 1) {
            tvr()[3] |= 0x08; // merchant forced / unable to go online
            type = hits(selected.tacDefault, 0x9F0D) ? AAC : TC;
        } else {
            type = AAC;
        }
        generateAc(type);
        ac.type = type;
        return 0;
    }

    /** Runs each issuer script template (71/72) and records its result: 0x20 (performed) and the script id. */
    private static void parseScripts(byte[] script, int len, Map<Integer, byte[]> issuer) {
        int i = 0;
        while (i < len) {
            int tag = script[i] & 0xFF;
            int l = script[i + 1] & 0xFF;
            byte[] body = Arrays.copyOfRange(script, i + 2, i + 2 + l);
            if (i + 2 + l > len) {
                throw new IllegalArgumentException("script overruns");
            }
            if (tag == 0x71 || tag == 0x72) {
                Map<Integer, byte[]> t = Tlv.parse(body, 0, body.length, new HashMap<>());
                byte[] id = t.getOrDefault(0x9F18, new byte[4]);
                // Scripts are never sent to the card. A template counts as performed as soon as it
                // holds a command (86), unlike an EMV kernel, which issues each command and
                // records the card's status in the result.
                scriptResult.write(t.containsKey(0x86) ? 0x20 : 0x10);
                scriptResult.writeBytes(Arrays.copyOf(id, 4));
                tsi()[0] |= 0x04;
            } else {
                issuer.put(tag, body);
            }
            i += 2 + l;
        }
    }

    public static int EMVGetScriptResult(ByteArray out) {
        return Tlv.copyOut(scriptResult.toByteArray(), out);
    }

    public static int EMVReadVerInfo(ByteArray out) {
        // A fixed text is returned, whereas the PAX kernel reports its own version information.
        return Tlv.copyOut("stand-in EMV kernel 1.0".getBytes(), out);
    }
}
