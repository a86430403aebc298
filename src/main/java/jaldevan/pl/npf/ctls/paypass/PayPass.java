/*
 * Runs one contactless card transaction through the ClssPassApi kernel and turns the kernel's
 * status codes into CtlsException subtypes. processTransactionMC copies the caller's
 * configuration, pre-processing results and final-select data into static fields.
 * processTransaction then initialises the kernel and loads terminal, transaction and per-AID data
 * through setDETData. Next it initiates the application, reads the AIP and card records, and takes
 * either the path-0x05 branch or the other branch, which first loads a matching CA public key.
 * Afterwards it inspects DF4B, 9F27 and 9F6E to choose between returning the kernel result, a
 * refer-to-device exception and a contact-required exception. All state is static, so the fields
 * describe one transaction at a time, and processTransaction reads whatever processTransactionMC
 * last stored.
 */
package jaldevan.pl.npf.ctls.paypass;

import android.util.Log;

import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.Clss_PreProcInfo;
import com.pax.jemv.clcommon.Clss_PreProcInterInfo;
import com.pax.jemv.clcommon.EMV_CAPK;
import com.pax.jemv.clcommon.TransactionPath;
import com.pax.jemv.paypass.api.ClssPassApi;

import java.util.Arrays;
import java.util.List;

import jaldevan.pl.npf.CtlsInterface;
import jaldevan.pl.npf.ctls.enums.EErrorCode;
import jaldevan.pl.npf.ctls.exceptions.CtlsException;
import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.ctls.models.CtlsAppData;
import jaldevan.pl.npf.ctls.models.CtlsInitConfig;
import jaldevan.pl.npf.ctls.models.CtlsTerminalCapabilities;
import jaldevan.pl.npf.ctls.models.CtlsUpdateConfig;
import jaldevan.pl.npf.ctls.models.TransParam;
import jaldevan.pl.npf.utils.Utils;

/**
 * All members are static, so there is no instance state; the fields below are filled by
 * processTransactionMC and read by the private helpers during the same transaction.
 */
public class PayPass {

    private static final String TAG = "PAYPASS";
    /**
     * Stored by processTransactionMC and not read anywhere else in this class.
     */
    private static CtlsInterface ctls;
    private static TransParam transactionParam;
    private static CtlsInitConfig ctlsInitConfig;
    private static CtlsUpdateConfig ctlsUpdateConfig;
    private static CtlsAppData ctlsAppData;
    private static CtlsTerminalCapabilities ctlsTerminalCapabilities;
    /**
     * Pre-processing results from the caller; only preProcInterInfo.aucAID is read here, by the
     * isMaestroAip check.
     */
    private static Clss_PreProcInfo preProcInfo;
    private static Clss_PreProcInterInfo preProcInterInfo;
    /**
     * Final-select response handed to the kernel right after core initialisation; its data and
     * length fields are passed as they are.
     */
    private static ByteArray finalSelect;
    /**
     * Stays at this default, because processTransaction writes its path into the caller's
     * TransactionPath object instead.
     */
    private static TransactionPath transPath = new TransactionPath();

    //<editor-fold desc="private class TransParamTable">
    private static class TransParamTable {

        /**
         * Pairs a tag and a value with explicit lengths, so each table row can be passed straight
         * to setDETData.
         */
        int tag_len;
        byte[] tag;
        int value_len;
        byte[] value;

        /**
         * Copies into fixed buffers of 4 tag bytes and 256 value bytes, so tag_len must be at most
         * 4 and value_len at most 256, and neither may exceed its source array. If a copy throws,
         * the exception is only printed. The row then keeps whatever fields were set before the
         * failure; for example, a failed value copy leaves value_len at 0, and setReaderParam's
         * loop skips such rows.
         */
        TransParamTable(byte[] tag, int tag_len, byte[] value, int value_len) {
            try {
                this.tag = new byte[4];
                System.arraycopy(tag, 0, this.tag, 0, tag_len);
                this.tag_len = tag_len;
                this.value = new byte[256];
                System.arraycopy(value, 0, this.value, 0, value_len);
                this.value_len = value_len;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
    //</editor-fold>

    public static int processTransactionMC(CtlsInterface ctlsInterface, CtlsInitConfig initConfig,
                                           CtlsUpdateConfig updateConfig, TransParam trParam,
                                           Clss_PreProcInfo ctlsPreProcInfo,
                                           Clss_PreProcInterInfo ctlsPreProcInterInfo, ByteArray finalSelectData,
                                           TransactionPath transactionPath, ACType result)
            throws CtlsException.ParameterErrorCtlsException,
            CtlsException.ReselectAppCtlsException,
            CtlsException.ICCardCommandFailedCtlsException,
            CtlsException.TimeoutCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.NoDataCtlsException,
            CtlsException.DataErrorCtlsException,
            CtlsException.OverflowCtlsException,
            CtlsException.CommandResponseErrorCtlsException,
            CtlsException.TerminateTransactionCtlsException,
            CtlsException.ReferDeviceCtlsException,
            CtlsException.UseContactCtlsException{

        // Fills the shared static fields first; the helpers called by processTransaction
        // dereference them and would fail with a NullPointerException if this step were skipped.
        ctls = ctlsInterface;
        ctlsUpdateConfig = updateConfig;
        ctlsInitConfig = initConfig;
        // The AID data and terminal capabilities are taken from updateConfig, so updateConfig must
        // not be null.
        ctlsAppData = updateConfig.getCtlsAppData();
        ctlsTerminalCapabilities = updateConfig.getTerminalCapabilities();
        preProcInfo = ctlsPreProcInfo;
        preProcInterInfo = ctlsPreProcInterInfo;
        transactionParam = trParam;
        finalSelect = finalSelectData;

        // Any CtlsException from processTransaction propagates unchanged to the caller.
        int res = processTransaction(transactionPath, result);

        return res;
    }

    /**
     * Drives the kernel in a fixed order: core init, final-select data, reader parameters,
     * transaction and AID data, application initiation, an AIP read, record reading, then
     * transaction processing. Each kernel status is mapped through EErrorCode.fromValue. Only the
     * codes listed in each switch throw; any other code falls through, and the flow continues.
     * outTransPath and result are output objects filled by the kernel.
     */
    public static int processTransaction(TransactionPath outTransPath, ACType result)
            throws CtlsException.ParameterErrorCtlsException,
            CtlsException.ReselectAppCtlsException,
            CtlsException.ICCardCommandFailedCtlsException,
            CtlsException.DataErrorCtlsException,
            CtlsException.TimeoutCtlsException,
            CtlsException.OverflowCtlsException,
            CtlsException.NoDataCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.CommandResponseErrorCtlsException,
            CtlsException.TerminateTransactionCtlsException,
            CtlsException.ReferDeviceCtlsException,
            CtlsException.UseContactCtlsException{

        int res;
        int procResult;
        // The value 1 is passed to Clss_CoreInit_MC. ucProcessType is passed to the AIP read,
        // while the later reads pass 2.
        byte ucTransType = (byte) 1;
        byte ucProcessType = (byte) 1;
        ByteArray tlvData = new ByteArray();

        // Must come before every other kernel call in this method, because the following calls act
        // on the kernel state it initialises.
        res = ClssPassApi.Clss_CoreInit_MC(ucTransType);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
        }

        // Gives the kernel the final-select response before any parameters are loaded; a reselect
        // status at this point is raised as ReselectAppCtlsException.
        res = ClssPassApi.Clss_SetFinalSelectData_MC(finalSelect.data, finalSelect.length);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
            case CTLS_RESELECT_APP:
                throw new CtlsException.ReselectAppCtlsException(res, "processTransaction");
        }

        res = setReaderParam();

        // The transaction data (9C, 9A, 9F21, 9F02, 9F03) and then the per-AID data are loaded
        // after the reader parameters. All of them are in place before Clss_InitiateApp_MC runs.
        setTransParamPass(transactionParam);
        setParamByAidPass();

        // The transaction type is read again here and reused at the 9F6E decision near the end.
        byte trxType = transactionParam.getUcTransType();
        // Only for transaction type 0x20 are these two extra entries written, after the AID
        // parameters.
        if (trxType == (byte) 0x20) {
            setDETData(new byte[]{}, 3, new byte[]{}, 5);
            setDETData(new byte[]{}, 3, new byte[]{}, 6);
        }

        // Starts the card application; command, data and timeout failures each become their own
        // exception type.
        res = ClssPassApi.Clss_InitiateApp_MC();
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
            case CTLS_RESELECT_APP:
                throw new CtlsException.ReselectAppCtlsException(res, "processTransaction");
            case CTLS_CMD_ERR:
                throw new CtlsException.ICCardCommandFailedCtlsException(res, "processTransaction");
            case CTLS_DATA_ERR:
                throw new CtlsException.DataErrorCtlsException(res, "processTransaction");
            case CTLS_TIME_OUT:
                throw new CtlsException.TimeoutCtlsException(res, "processTransaction");
        }

        // Read AIP (tag 82)
        tlvData = new ByteArray();
        // Reads at most 200 bytes for tag 82 into tlvData. The isMaestroAip check below needs at
        // least two bytes of this data.
        res = ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0x82}, ucProcessType, 200, tlvData);

        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
            case CTLS_OVERFLOW:
                throw new CtlsException.OverflowCtlsException(res, "processTransaction");
            case CTLS_NO_DATA:
                throw new CtlsException.NoDataCtlsException(res, "processTransaction");
            case CTLS_NOT_FOUND:
                throw new CtlsException.NotFoundCtlsException(res, "processTransaction");
        }

        // Maestro AID (6th byte 0x30) with bit 8 of AIP byte 2 cleared terminates processing
        if (isMaestroAip(preProcInterInfo.aucAID, tlvData.data)) {
            throw new CtlsException.TerminateTransactionCtlsException(EErrorCode.CTLS_TERMINATE.value(), "processTransaction");
        }

        // Reads the card records and fills outTransPath.path, which picks the processing branch
        // below.
        res = ClssPassApi.Clss_ReadData_MC(outTransPath);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
            case CTLS_CMD_ERR:
                throw new CtlsException.ICCardCommandFailedCtlsException(res, "processTransaction");
            case CTLS_DATA_ERR:
                throw new CtlsException.DataErrorCtlsException(res, "processTransaction");
            case CTLS_RSP_ERR:
                throw new CtlsException.CommandResponseErrorCtlsException(res, "processTransaction");
        }

        //if mag stripe, call Clss_TransProc_MC_Mag
        if (outTransPath.path == (byte) 0x05) {
            // The result is kept in procResult, so the DF4B check can run before the kernel status
            // is mapped.
            procResult = ClssPassApi.Clss_TransProc_MC_Mag(result);

            // Read DF4B; low bits 001 mean the cardholder is referred to the consumer device
            tlvData = new ByteArray();
            // Only a CTLS_OK read is inspected; a missing DF4B skips the check. Example: a second
            // byte of 0x31 gives 0x31 & 0x07 = 0x01, which raises ReferDeviceCtlsException.
            res = ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0xdf, (byte) 0x4b}, (byte) 2, 200, tlvData);
            if(res == EErrorCode.CTLS_OK.value()){
                Log.d("", Utils.bytesToHexString(tlvData.data));
                if((tlvData.data[1] & 0x7) == 0x01){
                    throw new CtlsException.ReferDeviceCtlsException(EErrorCode.CTLS_REFER_CONSUMER_DEVICE.value(), "processTransaction");
                }
            }

            // procResult is narrowed to a byte before being returned as int, so only its low eight
            // bits survive, sign-extended; for example, 0x105 is returned as 5.
            switch (EErrorCode.fromValue(procResult)) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
                case CTLS_CMD_ERR:
                    throw new CtlsException.ICCardCommandFailedCtlsException(res, "processTransaction");
                case CTLS_DATA_ERR:
                    throw new CtlsException.DataErrorCtlsException(res, "processTransaction");
                case CTLS_RSP_ERR:
                    throw new CtlsException.CommandResponseErrorCtlsException(res, "processTransaction");
                default:
                    return (byte) procResult;
            }

        } else {// otherwise call Clss_TransProc_MC_MChip

            /* Add Master Card CAPK */
            addMCCapk();

            // Fills result.type, which the checks on 9F27 and 9F6E below depend on.
            procResult = ClssPassApi.Clss_TransProc_MC_MChip(result);

            // Read DF4B; low bits 001 mean the cardholder is referred to the consumer device
            tlvData = new ByteArray();
            // Same DF4B rule as the other branch: a second byte whose low three bits are 001
            // raises the refer-to-device exception before the kernel status is looked at.
            res = ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0xdf, (byte) 0x4b}, (byte) 2, 200, tlvData);
            if(res == EErrorCode.CTLS_OK.value()){
                Log.d("", Utils.bytesToHexString(tlvData.data));
                if((tlvData.data[1] & 0x7) == 0x01){
                    throw new CtlsException.ReferDeviceCtlsException(EErrorCode.CTLS_REFER_CONSUMER_DEVICE.value(), "processTransaction");
                }
            }

            // Despite its name, this buffer receives tag 9F27, the Cryptogram Information Data.
            ByteArray thirdPartyData = new ByteArray();
            res = ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0x9f, (byte) 0x27}, (byte) 2, 200, thirdPartyData);

            // if bits 8-7 of the Cryptogram Information Data (9F27) are 10, set the AC type to 2
            int chk1 = res ;
            // Runs only when the read succeeded and the kernel left result.type at 0. Example: a
            // first byte of 0x80 gives 0x80 & 0xC0 = 0x80, so the type becomes 2 and the kernel
            // result is returned without the status mapping; a first byte of 0x40 fails this test.
            if (chk1 == EErrorCode.CTLS_OK.value() && result.type == 0 && (thirdPartyData.data[0] & 0xc0) == 0x80) {
                result.type = 2;
                return (byte) procResult;
            } else if (result.type == 0 && trxType != (byte) 0x20) {
                // check Third Party Data (9F6E): bit 8 of byte 3 cleared and bytes 5-6 equal to "00"
                tlvData = new ByteArray();
                // Unlike the other reads, success is tested against the literal 0 here.
                res = ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0x9f, (byte) 0x6e}, (byte) 2, 200, tlvData);
                if (res == 0x0) {
                    Log.d("", Utils.bytesToHexString(tlvData.data));
                    // Byte 3 (index 2) must have bit 0x80 clear, and bytes 5-6 (indexes 4-5) must
                    // equal 0x30 0x30. Example: bytes 00 00 00 00 30 30 pass, and the kernel
                    // status is then mapped; bytes 00 00 80 00 30 30 fail and fall through to the
                    // contact-required exception.
                    if ((tlvData.data[2] & 0x80) == 0 && Arrays.equals(Arrays.copyOfRange(tlvData.data, 4,6), new byte[]{0x30,0x30})) {
                            switch (EErrorCode.fromValue(procResult)) {
                                case CTLS_PARAM_ERR:
                                    throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
                                case CTLS_CMD_ERR:
                                    throw new CtlsException.ICCardCommandFailedCtlsException(res, "processTransaction");
                                case CTLS_DATA_ERR:
                                    throw new CtlsException.DataErrorCtlsException(res, "processTransaction");
                                case CTLS_RSP_ERR:
                                    throw new CtlsException.CommandResponseErrorCtlsException(res, "processTransaction");
                                case CTLS_TERMINATE:
                                    throw new CtlsException.TerminateTransactionCtlsException(res, "processTransaction");
                                default:
                                    return (byte) procResult;
                        }
                    }
                } else {
                    Log.w("", "Third Party Data missing");
                }
                // for normal Ac's, failed third party check or missing dataobject -> contact required
                throw new CtlsException.UseContactCtlsException(EErrorCode.CTLS_USE_CONTACT.value(), "processTransaction");

            }
            // Reached when result.type is non-zero, or when it is 0 for transaction type 0x20 and
            // the 9F27 test failed; the kernel status is then mapped without any 9F6E check.
            switch (EErrorCode.fromValue(procResult)) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(res, "processTransaction");
                case CTLS_CMD_ERR:
                    throw new CtlsException.ICCardCommandFailedCtlsException(res, "processTransaction");
                case CTLS_DATA_ERR:
                    throw new CtlsException.DataErrorCtlsException(res, "processTransaction");
                case CTLS_RSP_ERR:
                    throw new CtlsException.CommandResponseErrorCtlsException(res, "processTransaction");
                case CTLS_TERMINATE:
                    throw new CtlsException.TerminateTransactionCtlsException(res, "processTransaction");
                default:
                    return (byte) procResult;
            }
        }
    }

    /**
     * Writes the application version, the three TACs and four amount limits through setDETData.
     * Every limit is taken from the first entry of getLimitSetList, so that list must contain at
     * least one entry. Return codes of setDETData are ignored here, so a failed entry does not
     * stop the others.
     */
    private static void setParamByAidPass() {

        byte[] appVersionNumber = ctlsAppData.getAppVersionNumber();
        byte[] tacDefault = ctlsAppData.getTacDefault();
        byte[] tacDenial = ctlsAppData.getTacDenial();
        byte[] tacOnline = ctlsAppData.getTacOnline();

        setDETData(new byte[]{}, 2, appVersionNumber, 2);
        setDETData(new byte[]{}, 3, tacDefault, 5);

        // if defined for forced transaction (0x20), no TAC Denial data
        if (transactionParam == null || transactionParam.getUcTransType() != (byte) 0x20 ) {
            setDETData(new byte[]{}, 3, tacDenial, 5);
        } else {
            setDETData(new byte[]{}, 3, new byte[]{}, 5);
        }

        setDETData(new byte[]{}, 3, tacOnline, 5);

        // if defined for forced transaction (0x20), set floor limit to 0
        if (transactionParam.getUcTransType() == (byte) 0x20 ) {
            // Six zero bytes are the BCD form of the 12-digit amount 000000000000.
            byte[] readerCtlsFloorLimit = new byte[]{ 0, 0, 0, 0, 0, 0};
            setDETData(new byte[]{}, 3, readerCtlsFloorLimit, 6);
        } else {
            // The BCD limit is turned into a digit string, left-filled to 12 characters and packed
            // back into BCD, two digits per byte, so the result matches the declared 6-byte
            // length.
            String sReaderCtlsFloorLimit = Utils.fillStringLeft(Utils.bcd2Str(ctlsAppData.getLimitSetList().get(0).getReaderCtlsFloorLimit()), 12);
            byte[] readerCtlsFloorLimit = Utils.str2Bcd(sReaderCtlsFloorLimit);
            setDETData(new byte[]{}, 3, readerCtlsFloorLimit, 6);
        }

        // Same 12-digit, 6-byte conversion as the floor limit, applied to the limit for cards
        // without on-device verification.
        String sReaderCtlsTranLimitNoOn = Utils.fillStringLeft(Utils.bcd2Str(ctlsAppData.getLimitSetList().get(0).getReaderCtlsTranLimitNoOnDev()), 12);
        byte[] readerCtlsTranLimitNoOn = Utils.str2Bcd(sReaderCtlsTranLimitNoOn);
        setDETData(new byte[]{}, 3, readerCtlsTranLimitNoOn, 6);

        // Same conversion, nested into one expression, for the limit that applies when on-device
        // verification is present.
        byte[] readerCtlsTranLimitOnDev = Utils.str2Bcd(Utils.fillStringLeft(Utils.bcd2Str(ctlsAppData.getLimitSetList().get(0).getReaderCtlsTranLimitOnDev()), 12));
        setDETData(new byte[]{}, 3, readerCtlsTranLimitOnDev, 6);

        // Same conversion for the CVM-required limit, which is the last entry this method writes.
        byte[] readerCVMRequiredLimit = Utils.str2Bcd(Utils.fillStringLeft(Utils.bcd2Str(ctlsAppData.getLimitSetList().get(0).getReaderCVMRequiredLimit()), 12));
        setDETData(new byte[]{}, 3, readerCVMRequiredLimit, 6);
    }

    /**
     * Loads the per-transaction EMV data: transaction type (9C), date (9A), time (9F21), amount
     * authorised (9F02) and amount other (9F03). The date and time arrays must hold at least 3
     * bytes each, and both amount arrays at least 6 bytes each.
     */
    private static void setTransParamPass(TransParam transParam) {
        byte[] amountAuth = Utils.str2Bcd(String.format("", transParam.getUlAmntAuth()));
        byte[] amountOther = Utils.str2Bcd(String.format("", transParam.getUlAmntOther()));
        Utils.str2Bcd(String.format("", transParam.getUlTransNo()));

        Log.i(TAG, "transParam.ulAmountAuth = " + String.format("", transParam.getUlAmntAuth()));
        Log.i(TAG, "transParam.ulAmountOther = " + String.format("", transParam.getUlAmntOther()));
        Log.i(TAG, "transParam.ulTransNo = " + String.format("", transParam.getUlTransNo()));

        // The declared lengths are fixed: 1 byte for the type, 3 for the date and time, and 6 for
        // each BCD amount.
        TransParamTable[] tables = new TransParamTable[]{
                new TransParamTable(new byte[]{(byte) 0x9c},1, new byte[]{transParam.getUcTransType()}, 1),
                new TransParamTable(new byte[]{(byte) 0x9a},1, transParam.getAucTransDate(), 3),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x21},2, transParam.getAucTransTime(), 3),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x02},2, amountAuth, 6),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x03},2, amountOther, 6),
        };

        // setDETData results are not checked, so every row is attempted even if an earlier one is
        // rejected.
        for (TransParamTable model: tables) {
            setDETData(model.tag, model.tag_len, model.value, model.value_len);
        }

        ClssPassApi.Clss_SetTagPresent_MC(new byte[]{}, (byte) 1);
        ClssPassApi.Clss_SetTagPresent_MC(new byte[]{}, (byte) 1);
    }

    /**
     * Returns -30 when the init config or AID data is missing. Otherwise it returns the first
     * non-zero setDETData result, or 0 once every row is accepted. ctlsUpdateConfig is
     * dereferenced inside the guard without its own null check.
     */
    private static int setReaderParam() {
        int ret = 0;

        if (ctlsInitConfig != null && ctlsAppData != null) {

            byte terminalType = ctlsInitConfig.getTerminalType();
            // ctlsTermCapabilities must hold at least 3 bytes, because rows below copy 3 bytes
            // from it and index bytes 0 and 2.
            byte[] ctlsTermCapabilities = ctlsUpdateConfig.getTerminalCapabilities().getCtlsTermCapabilities();
            byte[] ctlsAddTermCapabilities = ctlsUpdateConfig.getTerminalCapabilities().getCtlsAddTermCapabilities();
            byte[] merchantNameLocation = Utils.str2Bcd(ctlsAppData.getMerchantNameLocation());
            byte[] merchantCategoryCode = ctlsAppData.getMerchantCategoryCode();
            byte[] merchantIdentifier = Utils.str2Bcd(ctlsAppData.getMerchantIdentifier());
            byte[] termId = Utils.str2Bcd(ctlsInitConfig.getTermId());
            byte chipCapabilityNoCVM = ctlsAppData.getChipCapabilityNoCVM();
            byte chipCapabilityCVMReq = ctlsAppData.getChipCapabilityCVMReq();
            byte magCapabilityCVMReq = ctlsAppData.getMagCapabilityCVMReq();
            byte magCapabilityNoCVM = ctlsAppData.getMagCapabilityNoCVM();
            byte[] countryCode = Utils.str2Bcd(ctlsInitConfig.getCountryCode());

            // Currency code and exponent come only from the first limit set, and each is written
            // under two rows.
            byte[] currencyCode = Utils.str2Bcd(ctlsAppData.getLimitSetList().get(0).getCurrencyCode());
            byte currencyExponent = ctlsAppData.getLimitSetList().get(0).getCurrencyExponent();
            byte[] holdTimeValue = ctlsAppData.getHoldTimeValue();
            byte[] messageHoldTime = ctlsAppData.getMessageHoldTime();
            byte[] terminalRiskMgmtData = ctlsAppData.getTerminalRiskMgmtData();
            byte[] ifdSerialNo = Utils.str2Bcd(ctlsAppData.getIfdSerialNo());
            byte[] merchantCustomData = ctlsAppData.getMerchantCustomData();
            // The category code is turned into a string and packed as BCD; the row sends only its
            // first byte.
            byte[] tranCategoryCode = Utils.str2Bcd(String.valueOf(ctlsAppData.getTranCategoryCode()));
            byte[] appVersionNumber = ctlsAppData.getAppVersionNumber();
            byte[] kernelId = ctlsAppData.getKernelId();
            byte[] kernel2Config = ctlsAppData.getKernel2Configuration();
            byte[] acquirerId = ctlsAppData.getAcquirerId();

            // Row lengths are fixed where the data has a fixed size, such as 20 bytes for 9F7C, 3
            // for 9F33, 5 for 9F40 and 8 for 9F1D, so each source array must be at least that
            // long.
            TransParamTable[] tables = new TransParamTable[]{
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x4e}, 2, merchantNameLocation, merchantNameLocation.length),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x15}, 2, merchantCategoryCode, merchantCategoryCode.length),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x16}, 2, merchantIdentifier, merchantIdentifier.length),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x7c}, 2, merchantCustomData, 20),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x53}, 2, tranCategoryCode, 1),

                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x1e}, 2, ifdSerialNo, ifdSerialNo.length),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x01}, 2, acquirerId, acquirerId.length),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x1c}, 2, termId, termId.length),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x35}, 2, new byte[]{terminalType}, 1),
                new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x33}, 2, ctlsTermCapabilities, 3),
                    new TransParamTable(new byte[]{}, 3, new byte[]{ctlsTermCapabilities[0]}, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{chipCapabilityCVMReq}, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{chipCapabilityNoCVM}, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{ctlsTermCapabilities[2]}, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x40}, 2, ctlsAddTermCapabilities, 5),
                    new TransParamTable(new byte[]{}, 3, new byte[]{}, 3),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x6d}, 2, appVersionNumber, 2),
                    new TransParamTable(new byte[]{}, 3, new byte[]{magCapabilityCVMReq}, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{magCapabilityNoCVM}, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x1a}, 2, countryCode, 2),
                    new TransParamTable(new byte[]{}, 2, currencyCode, 2),
                    new TransParamTable(new byte[]{}, 2, new byte[]{currencyExponent}, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x3c}, 2, currencyCode, 2),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x3d}, 2, new byte[]{currencyExponent}, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{0x00}, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x70}, 2, new byte[]{0x00}, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x75}, 2, new byte[]{0x00}, 1),
                    new TransParamTable(new byte[]{}, 3, holdTimeValue, 1),
                    new TransParamTable(new byte[]{}, 3, new byte[]{0x00, 0x00}, 2),
                    new TransParamTable(new byte[]{}, 3, new byte[]{0x00}, 1),
                    new TransParamTable(new byte[]{}, 3, kernelId, 1),
                    new TransParamTable(new byte[]{}, 3, messageHoldTime, 1),
                    new TransParamTable(new byte[]{}, 3, kernel2Config, 1),
                    new TransParamTable(new byte[]{(byte) 0x9f, (byte) 0x1d}, 2, terminalRiskMgmtData, 8),
            };


            // Rows with a null value or a length of zero or less are skipped, not sent. The first
            // rejected row stops the loop, so later rows are not written.
            for (TransParamTable model : tables) {
                if(model.value == null || model.value_len <= 0) continue;
                ret = setDETData(model.tag, model.tag_len, model.value, model.value_len);
                if (ret != 0)
                    break;
            }

        } else
            ret = -30;
        return ret;
    }

    /**
     * Needs an AID of at least 6 bytes and AIP data of at least 2 bytes. Example: AID byte 6 of
     * 0x30 with an AIP second byte of 0x00 gives true; an AIP second byte of 0x80 gives false.
     */
    private static boolean isMaestroAip(byte[] aucAID, byte[] tlvData) {
        return ((aucAID[5] == 0x30) && ((tlvData[1] & (byte) 0x80) == 0x00));
    }

    /**
     * Returns 0 when no configured key matches, or the result of Clss_AddCAPK_MC_MChip for the
     * first match. One EMV_CAPK object is reused for every candidate and is overwritten on each
     * pass.
     */
    private static int addMCCapk() {
        int ret = 0;
        ByteArray ridIdx = new ByteArray();
        ByteArray rid = new ByteArray(16);

        //get CA public key index from data object
        ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0x8f}, (byte) 1, 20, ridIdx);
        //get rid from data object
        ClssPassApi.Clss_GetTLVDataList_MC(new byte[]{(byte) 0x4f}, (byte) 1, 20, rid);


        EMV_CAPK capk = new EMV_CAPK();
        List<CaPublicKey> caPublicKeyList = ctlsInitConfig.getCaPublicKeys();

        for (CaPublicKey cpk : caPublicKeyList) {
            // Hash and algorithm indicators are fixed at 1 for every key, and no configured expiry
            // date is passed.
            capk.expDate = new byte[]{};
            capk.hashInd = 1;
            capk.arithInd = 1;
            capk.hashInd = 1;
            capk.arithInd = 1;
            capk.keyID = cpk.getKeyIndexTerminal();
            capk.modul = cpk.getKeyModulus();
            capk.modulLen = (short) capk.modul.length;
            capk.exponentLen = (byte) cpk.getKeyExponent().length;
            capk.exponent = cpk.getKeyExponent();
            capk.checkSum = cpk.getCheckSum();
            capk.rID = cpk.getRid();

            // if key index and RID are the same as the card's:
            if (capk.keyID == ridIdx.data[0] && Arrays.equals(capk.rID, Arrays.copyOf(rid.data, 5))) {
                ret = ClssPassApi.Clss_AddCAPK_MC_MChip(capk);
                break;
            }
        }

        return ret;
    }

    /**
     * Builds one TLV entry as the tag bytes, a single length byte and the value bytes, then hands
     * it to Clss_SetTLVDataList_MC. Example: tag 9F 02 with a 6-byte amount gives 9F 02 06
     * followed by the six bytes, a buffer length of 9. Returns -30 when tag or value is null;
     * otherwise it returns the kernel's code, with 0 meaning accepted.
     */
    private static int setDETData(byte[] tag, int tag_len, byte[] value, int value_len) {
        int ret;
        int ucBuffLen = 0;
        byte[] aucBuff = new byte[256];

        if (tag != null && value != null) {
            System.arraycopy(tag, 0, aucBuff, ucBuffLen, tag_len);
            ucBuffLen += tag_len;

            // The length is cast to one byte, so only lengths up to 255 fit in this field. The
            // 256-byte buffer also bounds tag_len + 1 + value_len.
            aucBuff[ucBuffLen++] = (byte) value_len;
            System.arraycopy(value, 0, aucBuff, ucBuffLen, value_len);
            ucBuffLen += value_len;
            ret = ClssPassApi.Clss_SetTLVDataList_MC(aucBuff, ucBuffLen);

            // On a non-zero result the whole buffer and its length are logged before the code is
            // returned.
            if (ret != 0) {
                Log.e(TAG, ""+ Utils.bcd2Str(aucBuff) + ", ucBuffLen = " +ucBuffLen);
                Log.e(TAG, ""+ret);
            }
        } else {
            ret = -30;
        }

        return ret;
    }
}
