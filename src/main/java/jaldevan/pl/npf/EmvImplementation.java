/*
 * Wraps the jemv EMV kernel, reached through the static EMVCallback methods, behind EmvInterface,
 * turning its integer return codes into typed EmvException subclasses. emvInit prepares the kernel
 * and PIN entry, and emvUpdateConfig or emvSetTerminalListOfAIDs load the terminal AIDs and the CA
 * key list. A transaction then runs application selection, emvReadApplicationData,
 * emvCardDataAuthentication, emvStartTransaction and emvCompleteTransaction. While these run, the
 * kernel reaches emvCallbackListener, which forwards events to the caller's callbacks, writes the
 * shared fields emvApplicationList and onlinePin, and answers the kernel through
 * setCallBackResult. CA keys stay in memory until card authentication, when only the key matching
 * the card's RID and key index is loaded into the kernel.
 */
package jaldevan.pl.npf;

import android.util.Log;

import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.EMV_APPLIST;
import com.pax.jemv.clcommon.EMV_CAPK;
import com.pax.jemv.emv.api.EMVCallback;
import com.pax.jemv.emv.model.EmvEXTMParam;
import com.pax.jemv.emv.model.EmvMCKParam;
import com.pax.jemv.emv.model.EmvParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldevan.pl.npf.emv.exceptions.EmvException;
import jaldevan.pl.npf.emv.interfaces.ApplicationSelectionCallback;
import jaldevan.pl.npf.emv.interfaces.PinCallback;
import jaldevan.pl.npf.emv.interfaces.UnknownTLVDataCallback;
import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.emv.models.CompleteTransactionResult;
import jaldevan.pl.npf.emv.models.EmvApp;
import jaldevan.pl.npf.emv.models.EmvInitConfig;
import jaldevan.pl.npf.emv.models.EmvParams;
import jaldevan.pl.npf.emv.models.EmvUpdateConfig;
import jaldevan.pl.npf.emv.models.StartTransactionResult;
import jaldevan.pl.npf.emv.models.TerminalAIDData;
import jaldevan.pl.npf.utils.Utils;

/**
 * Keeps per-session state between calls, so a single instance is meant to carry one transaction at
 * a time through the steps in order.
 */
public class EmvImplementation implements EmvInterface {
    /**
     * Number of kernel CA key slots probed by deleteAllCaPk, which tries indices 0 to 6; keys held
     * in higher slots are not deleted.
     */
    public static final int MAX_KEY_NUM = 7;
    private static final String TAG = "EMV";
    private EmvInitConfig emvInitConfig;
    private EmvUpdateConfig emvUpdateConfig;
    /**
     * Set from the init config, replaced by a copy when emvUpdateConfig supplies keys, and read
     * only by addCapkIntoEmvLib during card authentication.
     */
    private List<CaPublicKey> CaPublicKeyList;
    private List<TerminalAIDData> terminalAIDDataList;
    /**
     * Written by emvWaitAppSel while EMVAppSelect runs, and reset by clearApplicationList before
     * each emvApplicationSelection so a new selection never returns the previous card's list.
     */
    private List<EmvApp> emvApplicationList;
    /**
     * Both amounts are stored by emvStartTransaction just before EMVStartTrans and keep their
     * values after the call.
     */
    public long ulAmountAuth;
    public long ulAmountOther;
    private EMV_APPLIST EMV_APPLIST;
    private int selectedApplicationId;
    /**
     * Saved by emvApplicationSelection so that emvSelectApplication can repeat EMVAppSelect with
     * the same transaction number.
     */
    private long transactionNumber;
    /**
     * Reset to false by emvStartTransaction, set by emvGetHolderPwd when the kernel asks for a
     * PIN, and reported as the pin type in StartTransactionResult.
     */
    private boolean onlinePin;

    private ApplicationSelectionCallback applicationSelectionCallback;
    private PinCallback pinCallback;
    private UnknownTLVDataCallback unknownTLVDataCallback;

    /**
     * Registered with the kernel by the constructor; most of these methods answer the kernel
     * through emvCallback.setCallBackResult rather than a return value, and only the int-returning
     * ones answer by returning.
     */
    private EMVCallback.EmvCallbackListener emvCallbackListener = new EMVCallback.EmvCallbackListener() {

        @Override
        public void emvWaitAppSel(int flag, EMV_APPLIST[] appNameList, int i) {

            // Wrappers are built in the kernel's order, so an index picked from the array passed
            // to the callback lines up with the kernel's own list.
            List<EmvApp> emvAppList = new ArrayList<>();
            for (EMV_APPLIST emv_applist : appNameList) {
                emvAppList.add(new EmvApp(emv_applist));
            }
            // Stored so that emvApplicationSelection can return the candidates after EMVAppSelect
            // has finished.
            emvApplicationList = emvAppList;

            if (applicationSelectionCallback != null) {
                // The integer returned by the caller's callback goes to the kernel unchanged as
                // the selection result.
                int appNumber = applicationSelectionCallback.callback(flag, emvAppList.toArray(new EmvApp[emvAppList.size()]));
                emvCallback.setCallBackResult(appNumber);
            } else {
                // With no callback registered, 0 is passed to the kernel without consulting
                // anyone.
                emvCallback.setCallBackResult(0);
            }

        }

        @Override
        public void emvInputAmount(long[] auth_amt) {
            // Both amount slots are zeroed here, the second only when the array has two entries,
            // because the real amounts are supplied through EMVSetAmount in emvStartTransaction.
            auth_amt[0] = 0;
            if (auth_amt.length == 2) {
                auth_amt[1] = 0;
            }
            Log.i(TAG, "emvInputAmount : need to call input amount page");
            emvCallback.setCallBackResult(0);
        }

        @Override
        public void emvGetHolderPwd(int tryFlag, int remainCnt, byte[] pin) {
            if (pin == null) {
                Log.i(TAG, "emvGetHolderPwd pin is null, tryFlag=" + tryFlag + " remainCnt:" + remainCnt);
            } else {
                Log.i(TAG, "emvGetHolderPwd pin is not null, tryFlag=" + tryFlag + " remainCnt:" + remainCnt);
            }

            // res stays 0 unless the PIN callback runs, so any pin[0] value other than 0 or 1 ends
            // up sending 0 to the kernel.
            int res = 0;
            boolean isPinOnline = false;
            // Three cases: a null pin means an online PIN and runs the callback with true; pin[0]
            // == 0 runs it with false; pin[0] == 1 sends -8 without any callback. pinCallback must
            // be set before a PIN is requested, or a NullPointerException results.
            if (pin == null || pin[0] == 0) {
                // pin null, online pin
                isPinOnline = pin == null;
                // Recorded so emvStartTransaction can report pin type 1 once EMVStartTrans
                // returns.
                onlinePin = isPinOnline;

                res = pinCallback.callback(tryFlag, remainCnt, isPinOnline);
            } else if (pin[0] == 1) {
                // no callback is requested, the core gets -8
                emvCallback.setCallBackResult(-8);
                return;
            }

            // For offline PIN the callback's result is dropped and the kernel always gets 0.
            if (isPinOnline) {
                // only the online pin result is passed to the core
                emvCallback.setCallBackResult(res);
            } else {
                emvCallback.setCallBackResult(0);
            }
        }

        @Override
        public void emvAdviceProc() {
            Log.i(TAG, "emvAdviceProc");
        }

        @Override
        public void emvVerifyPINOK() {
            Log.i(TAG, "emvVerifyPINOK");
            // pinCallback must already be set, because it is dereferenced here without a null
            // check.
            pinCallback.pinOk();
        }

        @Override
        public int emvSetParam() {
            Log.i(TAG, "emvSetParam");
            return 0;
        }

        @Override
        public int cRFU1() {
            return 0;
        }

        @Override
        public int cRFU2() {
            return 0;
        }

        @Override
        public int emvUnknowTLVData(short i, ByteArray unKnowTlvData) {
            // Requires setUnknownTLVDataCallback to have been called, and the callback's return
            // value goes straight back to the kernel.
            return unknownTLVDataCallback.unknown(i, unKnowTlvData);
        }

        @Override
        public void certVerify() {
            Log.i(TAG, "certVerify");
            // Answers 0 without doing any verification here.
            emvCallback.setCallBackResult(0);
        }
    };

    private EMVCallback emvCallback;

    /**
     * The listener field is initialised before this body runs, so it is not null when it is
     * registered with the singleton.
     */
    public EmvImplementation() {
        emvCallback = EMVCallback.getInstance();
        emvCallback.setCallbackListener(emvCallbackListener);
    }

    @Override
    public void emvInit(EmvInitConfig emvConfig) throws EmvException {
        // Validation comes first, so a rejected config never reaches the kernel.
        if (!emvConfig.isConfigurationCorrect()) {
            throw new EmvException("EmvInitConfig incorrect");
        }

        int res = EMVCallback.EMVCoreInit();
        // The config is stored before the result is checked, so it stays assigned even when core
        // initialisation fails.
        emvInitConfig = emvConfig;
        if (res != 0) {
            throw new EmvException.FileErrorEmvException(res, "emvInit");
        }
        res = EMVCallback.EMVSetCallback();
        if (res != 0) {
            throw new EmvException.ParameterErrorEmvException(res, "emvInit");
        }

        // Keys are only kept in memory here; addCapkIntoEmvLib loads them into the kernel later.
        CaPublicKeyList = emvConfig.getCaPublicKeys();

        EmvParam emvParam = emvConfig.getEmvParams().toEmvParam();
        // The return code of EMVSetParameter is not checked.
        EMVCallback.EMVSetParameter(emvParam);

        // These defaults are replaced right away, because emvInitConfig was just assigned from
        // emvConfig, which has already been dereferenced above.
        String possiblePinLength = "4,5,6,7,8,9,10,11,12";
        int pinTimeOut = 10;
        boolean displayRandomKeyboardForPin = false;
        if (emvInitConfig != null) {
            possiblePinLength = emvInitConfig.getPossiblePinLengths();
            pinTimeOut = emvInitConfig.getPinTimeout();
            displayRandomKeyboardForPin = emvInitConfig.getDisplayRandomKeyboardForPin();
        }

        // extmParam is allocated before the read so the kernel has a nested object to fill.
        EmvMCKParam mckParam = new EmvMCKParam();
        mckParam.extmParam = new EmvEXTMParam();
        // The current MCK parameters are read first and then written back whole, so only the
        // fields assigned below change.
        res = EMVCallback.EMVGetMCKParam(mckParam);
        if (res != 0) {
            throw new EmvException.ParameterErrorEmvException(res, "emvInit");
        }

        mckParam.ucBypassPin = 0x01;
        mckParam.ucBatchCapture = 0x01;
        mckParam.extmParam.aucTermAIP[0] = 0x08;
        mckParam.extmParam.ucUseTermAIPFlg = 0x01;

        mckParam.extmParam.ucBypassAllFlg = 1;
        // The return code of EMVSetMCKParam is not checked.
        EMVCallback.EMVSetMCKParam(mckParam);

        Npf.pal.pedDisplayRandomKeyboardForPin(displayRandomKeyboardForPin);
        // The allowed PIN lengths are passed as the bytes of the comma-separated string, and the
        // timeout goes from seconds to milliseconds, so 10 becomes 10000.
        res = EMVCallback.EMVSetPCIModeParam((byte) 0x01, possiblePinLength.getBytes(), pinTimeOut * 1000);
        if (res != 0) {
            throw new EmvException.ParameterErrorEmvException(res, "emvInit");
        }
    }

    @Override
    public void emvUpdateConfig(EmvUpdateConfig emvUpdateConfig) throws EmvException {
        // Only the non-null parts of the update are applied; a null key array keeps the current
        // list, and a null AID array leaves the kernel's applications alone.
        this.emvUpdateConfig = emvUpdateConfig;
        if (emvUpdateConfig.getCaPublicKeys() != null) {
            // The list is rebuilt as a new ArrayList, so later changes to the update's array do
            // not affect it.
            CaPublicKeyList = new ArrayList<>();
            CaPublicKeyList.addAll(Arrays.asList(emvUpdateConfig.getCaPublicKeys()));
        }
        if (emvUpdateConfig.getTerminalAIDData() != null) {
            // Unlike the keys, the AIDs are pushed to the kernel at once, replacing all
            // applications it holds.
            emvSetTerminalListOfAIDs(Arrays.asList(emvUpdateConfig.getTerminalAIDData()));
        }
    }

    @Override
    public EmvParams emvGetParams() throws EmvException {
        EmvParam emvParam = new EmvParam();
        // The kernel fills a fresh EmvParam; its return code is ignored, so a failed read still
        // returns a wrapper.
        EMVCallback.EMVGetParameter(emvParam);
        return new EmvParams(emvParam);
    }

    @Override
    public void emvSetParams(EmvParams params) throws EmvException {
        EmvParam emvParam = params.toEmvParam();
        EMVCallback.EMVSetParameter(emvParam);
    }

    @Override
    public byte[] emvGetTlvData(short tag) throws EmvException.NoDataAvailableEmvException, EmvException.ParameterErrorEmvException {
        ByteArray result = new ByteArray();
        // On 0 only the first result.length bytes are copied, because data may be longer than the
        // value. -30 throws, and any other nonzero code returns an empty array, so a missing tag
        // and an empty value look alike.
        int res = EMVCallback.EMVGetTLVData(tag, result);
        byte[] bs;
        switch (res) {
            case 0:
                bs = Arrays.copyOfRange(result.data, 0, result.length);
                break;
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvGetTlvData");
            default:
                bs = new byte[0];
        }
        return bs;
    }

    @Override
    public void emvSetTlvData(short tag, byte[] data) throws EmvException {
        // Only -9 throws; any other nonzero code is ignored, and a null data array fails on
        // data.length.
        int res = EMVCallback.EMVSetTLVData(tag, data, data.length);
        switch (res) {
            case 0:
                break;
            case -9:
                throw new EmvException.CardDataErrorEmvException(res, "emvSetTlvData");
        }
    }

    @Override
    public void emvApplicationSelectionWithCallback(long transactionNumber, ApplicationSelectionCallback callback) throws EmvException.ICCardResetFailedEmvException, EmvException.ICCardCommandFailedEmvException, EmvException.ICCardBlockedFailedEmvException, EmvException.NoAppSupportedEmvException, EmvException.ApplicationBlockedEmvException, EmvException.CardDataErrorEmvException, EmvException.AppSelectionTimeoutEmvException, EmvException.AppSelectionCanceledEmvException, EmvException.ICCardResponse6985EmvException, EmvException.FileErrorEmvException {
        // The callback stays stored for later selections. Unlike emvApplicationSelection, this
        // neither clears the application list nor saves the transaction number.
        applicationSelectionCallback = callback;
        int res = EMVCallback.EMVAppSelect(0, transactionNumber);

        // Besides the common codes this also maps -5, -22 and -24; any unlisted nonzero code falls
        // through without an exception.
        switch (res) {
            case 0:
                break;
            case -1:
                throw new EmvException.ICCardResetFailedEmvException(res, "emvApplicationSelectionWithCallback");
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvApplicationSelectionWithCallback");
            case -3:
                throw new EmvException.ICCardBlockedFailedEmvException(res, "emvApplicationSelectionWithCallback");
            case -6:
                throw new EmvException.NoAppSupportedEmvException(res, "emvApplicationSelectionWithCallback");
            case -5:
                throw new EmvException.ApplicationBlockedEmvException(res, "emvApplicationSelectionWithCallback");
            case -9:
                throw new EmvException.CardDataErrorEmvException(res, "emvApplicationSelectionWithCallback");
            case -8:
                throw new EmvException.AppSelectionTimeoutEmvException(res, "emvApplicationSelectionWithCallback");
            case -7:
                throw new EmvException.AppSelectionCanceledEmvException(res, "emvApplicationSelectionWithCallback");
            case -22:
                throw new EmvException.ICCardResponse6985EmvException(res, "emvApplicationSelectionWithCallback");
            case -24:
                throw new EmvException.FileErrorEmvException(res, "emvApplicationSelectionWithCallback");
        }
    }

    private void clearApplicationList() {
        // A new list is assigned rather than clearing the old one, so a list returned by an
        // earlier selection is left as it was.
        emvApplicationList = new ArrayList<>();
    }

    @Override
    public List<EmvApp> emvApplicationSelection(long transactionNumber) throws EmvException.ICCardResetFailedEmvException, EmvException.ICCardCommandFailedEmvException, EmvException.ICCardBlockedFailedEmvException, EmvException.NoAppSupportedEmvException, EmvException.CardDataErrorEmvException, EmvException.AppSelectionTimeoutEmvException, EmvException.AppSelectionCanceledEmvException {
        this.transactionNumber = transactionNumber;
        clearApplicationList();
        // Index 0 starts a fresh selection; during this call emvWaitAppSel may fill
        // emvApplicationList.
        int res = EMVCallback.EMVAppSelect(0, transactionNumber);
        // Unlisted nonzero codes, including -5, return normally with whatever list was collected.
        switch (res) {
            case 0:
                break;
            case -1:
                throw new EmvException.ICCardResetFailedEmvException(res, "emvApplicationSelection");
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvApplicationSelection");
            case -3:
                throw new EmvException.ICCardBlockedFailedEmvException(res, "emvApplicationSelection");
            case -6:
                throw new EmvException.NoAppSupportedEmvException(res, "emvApplicationSelection");
            case -9:
                throw new EmvException.CardDataErrorEmvException(res, "emvApplicationSelection");
            case -8:
                throw new EmvException.AppSelectionTimeoutEmvException(res, "emvApplicationSelection");
            case -7:
                throw new EmvException.AppSelectionCanceledEmvException(res, "emvApplicationSelection");
        }
        // Gives an empty list when the kernel never asked for an application choice during this
        // call.
        return emvApplicationList == null ? new ArrayList<>() : emvApplicationList;
    }

    @Override
    public void emvSelectApplication(int applicationId) throws EmvException.ICCardResetFailedEmvException, EmvException.ICCardCommandFailedEmvException, EmvException.ICCardBlockedFailedEmvException, EmvException.NoAppSupportedEmvException, EmvException.CardDataErrorEmvException, EmvException.AppSelectionTimeoutEmvException, EmvException.AppSelectionCanceledEmvException {
        selectedApplicationId = applicationId;
        // Reuses the number saved by emvApplicationSelection, so this must follow that call;
        // otherwise the field still holds 0 or an older number.
        int res = EMVCallback.EMVAppSelect(applicationId, transactionNumber);
        switch (res) {
            case 0:
                break;
            case -1:
                throw new EmvException.ICCardResetFailedEmvException(res, "emvSelectApplication");
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvSelectApplication");
            case -3:
                throw new EmvException.ICCardBlockedFailedEmvException(res, "emvSelectApplication");
            case -6:
                throw new EmvException.NoAppSupportedEmvException(res, "emvSelectApplication");
            case -9:
                throw new EmvException.CardDataErrorEmvException(res, "emvSelectApplication");
            case -8:
                throw new EmvException.AppSelectionTimeoutEmvException(res, "emvSelectApplication");
            case -7:
                throw new EmvException.AppSelectionCanceledEmvException(res, "emvSelectApplication");
        }
    }

    @Override
    public EmvApp emvGetSelectedApplication() throws EmvException.NoDataAvailableEmvException, EmvException.ParameterErrorEmvException {
        EMV_APPLIST finalApp = new EMV_APPLIST();
        int res = EMVCallback.EMVGetFinalAppPara(finalApp);
        // Codes other than -17 and -30 fall through, and the wrapper is built from whatever the
        // kernel wrote into finalApp.
        switch (res) {
            case 0:
                break;
            case -17:
                throw new EmvException.NoDataAvailableEmvException(res, "emvGetSelectedApplication");
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvGetSelectedApplication");
        }
        return new EmvApp(finalApp);
    }

    @Override
    public void emvModSelectedApplication(EmvApp app) throws EmvException.NoSelectedAppEmvException, EmvException.AppNotFoundEmvException, EmvException.ParameterErrorEmvException {
        EMV_APPLIST emvAppList = app.toEmvAppList();
        int res = EMVCallback.EMVModFinalAppPara(emvAppList);
        switch (res) {
            case 0:
                break;
            case -6:
                throw new EmvException.NoSelectedAppEmvException(res, "emvModSelectedApplication");
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvModSelectedApplication");
            case -16:
                throw new EmvException.AppNotFoundEmvException(res, "emvModSelectedApplication");
        }
        // The field is updated only after the kernel accepts the change, because every listed
        // error throws before this line.
        this.EMV_APPLIST = emvAppList;
    }

    @Override
    public void emvReadApplicationData() throws EmvException.ICCardCommandFailedEmvException, EmvException.DataFormatErrorEmvException, EmvException.AmountTimeOutEmvException, EmvException.ICCardResponseEmvException, EmvException.AmountCanceledEmvException {
        int res = EMVCallback.EMVReadAppData();
        // Unlisted nonzero codes return normally, so the caller cannot tell them from success.
        switch (res) {
            case 0:
                break;
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvReadApplicationData");
            case -9:
                throw new EmvException.DataFormatErrorEmvException(res, "emvReadApplicationData");
            case -8:
                throw new EmvException.AmountTimeOutEmvException(res, "emvReadApplicationData");
            case -7:
                throw new EmvException.AmountCanceledEmvException(res, "emvReadApplicationData");
            case -4:
                throw new EmvException.ICCardResponseEmvException(res, "emvReadApplicationData");
        }
    }

    @Override
    public void emvCardDataAuthentication() throws EmvException.ICCardCommandFailedEmvException, EmvException.ICCardResponseEmvException {
        // Deletion must come before the add: reversing the order would remove the key the card
        // needs, and skipping it would leave keys from earlier cards in the kernel.
        deleteAllCaPk();
        addCapkIntoEmvLib();

        // Only -2 and -4 throw, so other authentication results pass silently.
        int res = EMVCallback.EMVCardAuth();
        switch (res) {
            case 0:
                break;
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvCardDataAuthentication");
            case -4:
                throw new EmvException.ICCardResponseEmvException(res, "emvCardDataAuthentication");
        }
    }

    /**
     * Reads the card's AID from EMV tag 4F, falling back to tag 84 (DF name), and takes its first
     * 5 bytes as the RID. Tag 8F supplies the CA key index, and every configured key matching both
     * values is added. Returns the last kernel code, which no caller checks.
     */
    private int addCapkIntoEmvLib() {
        ByteArray dataList = new ByteArray();
        int ret = EMVCallback.EMVGetTLVData((short) 0x4F, dataList);
        if (ret != 0) {
            ret = EMVCallback.EMVGetTLVData((short) 0x84, dataList);
        }

        if (ret == 0) {
            byte[] rid = new byte[5];
            // Assumes the AID value is at least 5 bytes long; the RID is the first 5 bytes of it.
            System.arraycopy(dataList.data, 0, rid, 0, 5);

            // dataList is reused, so after this call it holds the key index and no longer the AID.
            ret = EMVCallback.EMVGetTLVData((short) 0x8F, dataList);

            if (ret == 0) {
                byte keyId = dataList.data[0];
                List<EMV_CAPK> emvCapkList = convertCapkList(CaPublicKeyList);

                for (EMV_CAPK capk : emvCapkList) {
                    // The configured RID, made a string by Utils.bytes2String, is compared with
                    // the card's RID bytes made a string by new String, and the key index must
                    // also match.
                    if (Utils.bytes2String(capk.rID).equals(new String(rid)) && capk.keyID == keyId) {
                        // A fresh EMV_CAPK gets the same field values; array fields share their
                        // arrays with the converted key.
                        EMV_CAPK newCapk = new EMV_CAPK();
                        newCapk.rID = capk.rID;
                        newCapk.keyID = capk.keyID;
                        newCapk.hashInd = capk.hashInd;
                        newCapk.arithInd = capk.arithInd;
                        newCapk.modul = capk.modul;
                        newCapk.modulLen = capk.modulLen;
                        newCapk.exponent = capk.exponent;
                        newCapk.exponentLen = capk.exponentLen;
                        newCapk.expDate = capk.expDate;
                        newCapk.checkSum = capk.checkSum;

                        ret = EMVCallback.EMVAddCAPK(newCapk);
                        Log.i(TAG, "EMVAddCAPK ret=" + ret);
                    }
                }
            }
        }
        // When several keys match, ret is the code of the last EMVAddCAPK, and when no key matches
        // it stays 0 from the tag 8F read.
        return ret;
    }

    private List<EMV_CAPK> convertCapkList(List<CaPublicKey> caPublicKeyList) {
        List<EMV_CAPK> result = new ArrayList<>();
        // A null key list gives an empty list, so card authentication runs with no key loaded.
        if (caPublicKeyList == null) {
            return result;
        }
        for (CaPublicKey caPublicKey : caPublicKeyList) {
            EMV_CAPK newEmvCapk = caPublicKey.toEmvCapk();
            result.add(newEmvCapk);
        }
        return result;
    }

    private void deleteAllCaPk() {
        //delete all ca public key
        EMV_CAPK capk = new EMV_CAPK();
        for (int i = 0; i < MAX_KEY_NUM; i++) {
            int ret = EMVCallback.EMVGetCAPK(i, capk);
            if (ret == 0) {
                ret = EMVCallback.EMVDelCAPK(capk.keyID, capk.rID);
                Log.i(TAG, String.valueOf(ret));
            }
        }
    }

    @Override
    public void setPinCallback(PinCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void setUnknownTLVDataCallback(UnknownTLVDataCallback unknownTLVDataCallback) {
        this.unknownTLVDataCallback = unknownTLVDataCallback;
    }

    @Override
    public StartTransactionResult emvStartTransaction(long amountAuthorise, long amountOther) throws EmvException.DataErrorEmvException, EmvException.ICCardCommandFailedEmvException, EmvException.TransactionDenialEmvException, EmvException.TransactionNotAcceptedEmvException, EmvException.CardFormatDataErrorEmvException, EmvException.ICCardResponse6985EmvException, EmvException.ICCardResponseEmvException, EmvException.ParameterErrorEmvException, EmvException.StartTransCanceledEmvException, EmvException.StartTransTimeoutEmvException {
        // Both amounts become 12-character strings by left fill, so 1234 is widened to 12
        // characters before conversion with Utils.str2Bcd.
        String amA = Utils.fillStringLeft(String.valueOf(amountAuthorise), 12);
        String aoA = Utils.fillStringLeft(String.valueOf(amountOther), 12);
        int res = EMVCallback.EMVSetAmount(Utils.str2Bcd(amA), Utils.str2Bcd(aoA));
        // Only -9 from EMVSetAmount throws; other nonzero codes go on to start the transaction.
        switch (res) {
            case 0:
                break;
            case -9:
                throw new EmvException.DataErrorEmvException(res, "emvStartTransaction");
        }
        ACType returnAcType = new ACType();
        ulAmountAuth = amountAuthorise;
        ulAmountOther = amountOther;
        // Reset before EMVStartTrans so a PIN flag from an earlier transaction is not reported
        // when no PIN is asked for this time.
        onlinePin = false;
        res = EMVCallback.EMVStartTrans(ulAmountAuth, ulAmountOther, returnAcType);
        // There is no case for 0, so 0 and any unlisted code build a normal result from the
        // returned AC type.
        switch (res) {
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvStartTransaction");
            case -22:
                throw new EmvException.ICCardResponse6985EmvException(res, "emvStartTransaction");
            case -11:
                throw new EmvException.TransactionDenialEmvException(res, "emvStartTransaction");
            case -10:
                throw new EmvException.TransactionNotAcceptedEmvException(res, "emvStartTransaction");
            case -9:
                throw new EmvException.CardFormatDataErrorEmvException(res, "emvStartTransaction");
            case -8:
                throw new EmvException.StartTransTimeoutEmvException(res, "emvStartTransaction");
            case -7:
                throw new EmvException.StartTransCanceledEmvException(res, "emvStartTransaction");
            case -4:
                throw new EmvException.ICCardResponseEmvException(res, "emvStartTransaction");
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvStartTransaction");

        }
        StartTransactionResult result = new StartTransactionResult();
        // The AC type is read from the ACType object the kernel filled during EMVStartTrans.
        result.setAcType((byte) returnAcType.type);
        // onlinePin is set only inside emvGetHolderPwd; when no PIN was requested it stays
        // false.
        result.setPinType(onlinePin ? (byte) 1 : (byte) 0);
        return result;
    }

    @Override
    public CompleteTransactionResult emvCompleteTransaction(int status, byte[] script) throws EmvException.ICCardCommandFailedEmvException, EmvException.TransactionDenialEmvException, EmvException.TransactionNotAcceptedEmvException, EmvException.CardFormatDataErrorEmvException, EmvException.ICCardResponse6985EmvException, EmvException.ICCardResponseEmvException, EmvException.ParameterErrorEmvException {
        ACType returnAcType = new ACType();
        // script must not be null, because its length is read here; the status is passed to the
        // kernel unchanged.
        int res = EMVCallback.EMVCompleteTrans(status, script, script.length, returnAcType);
        switch (res) {
            case 0:
                break;
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvCompleteTransaction");
            case -22:
                throw new EmvException.ICCardResponse6985EmvException(res, "emvCompleteTransaction");
            case -11:
                throw new EmvException.TransactionDenialEmvException(res, "emvCompleteTransaction");
            case -10:
                throw new EmvException.TransactionNotAcceptedEmvException(res, "emvCompleteTransaction");
            case -9:
                throw new EmvException.CardFormatDataErrorEmvException(res, "emvCompleteTransaction");
            case -4:
                throw new EmvException.ICCardResponseEmvException(res, "emvCompleteTransaction");
            case -2:
                throw new EmvException.ICCardCommandFailedEmvException(res, "emvCompleteTransaction");
        }
        ByteArray scriptResult = new ByteArray();
        // Script results are read only after a completion that did not throw.
        res = EMVCallback.EMVGetScriptResult(scriptResult);
        if (res == -30) {
            throw new EmvException.ParameterErrorEmvException(res, "emvCompleteTransaction");
        }
        CompleteTransactionResult result = new CompleteTransactionResult();
        result.setAcType((byte) returnAcType.type);
        // Only -30 from EMVGetScriptResult throws.
        result.setResult(Arrays.copyOfRange(scriptResult.data, 0, scriptResult.length));
        return result;
    }

    @Override
    public String emvGetLibVersion() throws EmvException.ParameterErrorEmvException {
        ByteArray byteArray = new ByteArray();
        // Only -30 throws, and the version bytes are converted with Utils.bytes2String.
        int res = EMVCallback.EMVReadVerInfo(byteArray);
        switch (res) {
            case 0:
                break;
            case -30:
                throw new EmvException.ParameterErrorEmvException(res, "emvCompleteTransaction", "The number of data elements to add exceeded 30.");
        }
        return Utils.bytes2String(Arrays.copyOfRange(byteArray.data, 0, byteArray.length));
    }

    @Override
    public void emvSetTerminalListOfAIDs(List<TerminalAIDData> terminalAIDDataList) throws EmvException.ParameterErrorEmvException, EmvException.MemoryOverflowEmvException, EmvException.FileErrorEmvException {
        // Every kernel application is removed first, so the list replaces the old one rather than
        // adding to it. If an add throws partway, the kernel keeps only the entries added before
        // it, while the field already holds the full list.
        EMVCallback.EMVDelAllApp();
        this.terminalAIDDataList = terminalAIDDataList;
        for (TerminalAIDData terminalAIDData : terminalAIDDataList) {
            EMV_APPLIST emv_applist = terminalAIDData.toEmvApplist();
            int res = EMVCallback.EMVAddApp(emv_applist);
            // Codes other than -30, -18 and -24 are ignored, and the loop goes on with the next
            // AID.
            switch (res) {
                case 0:
                    break;
                case -30:
                    throw new EmvException.ParameterErrorEmvException(res, "emvSetTerminalListOfAIDs");
                case -18:
                    throw new EmvException.MemoryOverflowEmvException(res, "emvSetTerminalListOfAIDs");
                case -24:
                    throw new EmvException.FileErrorEmvException(res, "emvSetTerminalListOfAIDs");
            }
        }
    }
}
