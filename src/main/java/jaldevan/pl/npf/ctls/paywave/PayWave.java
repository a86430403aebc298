/*
 * Runs one contactless card transaction through the PAX ClssWaveApi kernel. It initialises the
 * kernel, passes in the final-select data, reader and AID parameters, amount-limit flags and the
 * transaction data, then processes the card and turns kernel results into CtlsException subclasses
 * or a return code. processTransactionVisa stores its configuration and CtlsInterface in static
 * fields first, and every helper reads card TLV data and settings through them, so the helpers
 * only work after that point. isOfflineOnly is set while the limits are applied and is read again
 * after card authentication.
 */
package jaldevan.pl.npf.ctls.paywave;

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
import com.pax.jemv.paywave.api.ClssWaveApi;

import java.util.Arrays;
import java.util.List;

import jaldevan.pl.npf.CtlsImplementation;
import jaldevan.pl.npf.CtlsInterface;
import jaldevan.pl.npf.ctls.enums.EErrorCode;
import jaldevan.pl.npf.ctls.enums.KernelType;
import jaldevan.pl.npf.ctls.exceptions.CtlsException;
import jaldevan.pl.npf.emv.models.CaPublicKey;
import jaldevan.pl.npf.ctls.models.CtlsAppData;
import jaldevan.pl.npf.ctls.models.CtlsInitConfig;
import jaldevan.pl.npf.ctls.models.CtlsUpdateConfig;
import jaldevan.pl.npf.ctls.models.LimitSet;
import jaldevan.pl.npf.ctls.models.TransParam;
import jaldevan.pl.npf.utils.Utils;

public class PayWave {
    private static final byte SCHEME_VISA_WAVE_2 = 0x16;
    private static final byte SCHEME_VISA_WAVE_3 = 0x17;
    private static final byte RD_CVM_REQ_SIG = 1;
    private static final byte RD_CVM_REQ_ONLINE_PIN = 2;
    private static final int CTLS_LIMIT_DEACTIVATED = 0;
    private static final int CTLS_LIMIT_ACTIVE_AND_EXISTS = 1;

    /**
     * Static state filled at the start of processTransactionVisa and read by every helper below; a
     * later call overwrites it.
     */
    private static CtlsInterface ctls;
    private static CtlsUpdateConfig updateConfig;
    private static CtlsInitConfig initConfig;
    private static CtlsAppData ctlsAppData;

    /**
     * Set to 0x01 or 0x00 from bit 0x08 of the first reader TTQ byte in
     * checkProgramIdAndApplyLimits, and read after card authentication to choose between
     * acType.type 0 and 2.
     */
    static int isOfflineOnly = 0;

    /**
     * Returns a kernel result code, or throws a CtlsException subclass for each kernel outcome
     * that ends or redirects the transaction; acType and path are filled in by the kernel and then
     * changed here.
     */
    public static int processTransactionVisa(CtlsImplementation ctlsImplementation, CtlsInitConfig ctlsInitConfig, CtlsUpdateConfig ctlsUpdateConfig, TransactionPath path, TransParam transParams, Clss_PreProcInterInfo preProcessingInfo, byte[] finalSelectedData, ACType acType) throws CtlsException.ParameterErrorCtlsException, CtlsException.APIOrderErrorCtlsException, CtlsException.DataErrorCtlsException, CtlsException.ReselectAppCtlsException, CtlsException.ReferDeviceCtlsException, CtlsException.UseContactCtlsException, CtlsException.TerminateTransactionCtlsException, CtlsException.PathNotSupportedCtlsException {
        // Only a parameter error stops the flow here; any other initialisation result carries on.
        int res = ClssWaveApi.Clss_CoreInit_Wave();
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransactionVisa");
        }

        // The currency code and exponent come from the first limit set, so the limit list must not
        // be empty, or get(0) throws before any static field is assigned.
        byte[] currCode = Utils.str2Bcd(ctlsUpdateConfig.getCtlsAppData().getLimitSetList().get(0).getCurrencyCode());
        byte exponent = ctlsUpdateConfig.getCtlsAppData().getLimitSetList().get(0).getCurrencyExponent();

        byte trxType = transParams.getUcTransType();

        ctls = ctlsImplementation;
        ctlsAppData = ctlsUpdateConfig.getCtlsAppData();
        initConfig = ctlsInitConfig;
        updateConfig = ctlsUpdateConfig;

        // Copied before the limits step so the kernel gets the amount and type as passed in; the
        // TTQ and limit flags go separately in preProcessingInfo.
        Clss_TransParam clssTransParams =  new Clss_TransParam(transParams.getUlAmntAuth(), transParams.getUlAmntOther(), transParams.getUlTransNo(), transParams.getUcTransType(), transParams.getAucTransDate(), transParams.getAucTransTime());

        res = ClssWaveApi.Clss_SetFinalSelectData_Wave(finalSelectedData, finalSelectedData.length);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransactionVisa");
            case CTLS_API_ORDER_ERR:
                throw new CtlsException.APIOrderErrorCtlsException(res, "processTransactionVisa");
            case CTLS_DATA_ERR:
                throw new CtlsException.DataErrorCtlsException(res, "processTransactionVisa");
        }


        // Must come after the static fields are set, because setParameters and setAidPar read
        // initConfig, updateConfig and ctlsAppData.
        setParameters(currCode, exponent);

        setAidPar();

        // Changes preProcessingInfo in place (TTQ bits and exceed flags), so it has to run before
        // Clss_SetTransData_Wave hands that object to the kernel.
        checkProgramIdAndApplyLimits(transParams, preProcessingInfo, trxType);

        res = ClssWaveApi.Clss_SetTransData_Wave(clssTransParams, preProcessingInfo);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "processTransactionVisa");
        }

        // A PDOL without the TTQ tag, or one that cannot be read, sends the caller back to
        // application selection.
        if(checkTtqInPDOL() == false){
            throw new CtlsException.ReselectAppCtlsException(EErrorCode.CTLS_RESELECT_APP.value(), "processTransactionVisa");
        }

        // Each amount is padded to 12 characters by Utils.fillStringLeft and converted with
        // Utils.str2Bcd before it is stored as tag 9F02 or 9F03; for example, an authorised amount
        // of 1500 becomes the 12-character string ending in "1500".
        byte[] amount = Utils.str2Bcd(Utils.fillStringLeft(String.valueOf(clssTransParams.ulAmntAuth), 12));
        byte[] amountOther = Utils.str2Bcd(Utils.fillStringLeft(String.valueOf(clssTransParams.ulAmntOther), 12));
        ClssWaveApi.Clss_SetTLVData_Wave((short) 0x9F02, amount, amount.length);
        ClssWaveApi.Clss_SetTLVData_Wave((short) 0x9F03, amountOther, amountOther.length);

        res = ClssWaveApi.Clss_Proctrans_Wave(path, acType);

        int retCode;
        // This branch only applies when a cryptogram is present and the AFL is absent; a -0x19
        // result that fails these tests falls through to the path check further down.
        if (res == -0x19 && isAppCryptogramAvailable() == true && checkAFL() == false) {
            acType.type = 0;
            retCode = EErrorCode.CTLS_OK.value();
        } else if (res == -40) {
            throw new CtlsException.ReferDeviceCtlsException(EErrorCode.CTLS_REFER_CONSUMER_DEVICE.value(), "processTransactionVisa");
        } else if (res == -23) {
            throw new CtlsException.UseContactCtlsException(EErrorCode.CTLS_USE_CONTACT.value(), "processTransactionVisa");
        } else if (res == -0x1b) {
            // For this result the transaction goes on only if both Track 2 and a cryptogram are
            // present; it then continues with acType.type 0.
            if (isTrack2Available() == false) {
                throw new CtlsException.TerminateTransactionCtlsException(EErrorCode.CTLS_TERMINATE.value(), "processTransactionVisa");
            }
            if (!isAppCryptogramAvailable()) {
                throw new CtlsException.TerminateTransactionCtlsException(EErrorCode.CTLS_TERMINATE.value(), "processTransactionVisa");
            }

            acType.type = 0;
            retCode = EErrorCode.CTLS_OK.value();
        } else if (res == -30) {
            throw new CtlsException.ParameterErrorCtlsException(EErrorCode.CTLS_PARAM_ERR.value(), "processTransactionVisa");
        } else if (res == -0x2a) {
            throw new CtlsException.APIOrderErrorCtlsException(EErrorCode.CTLS_API_ORDER_ERR.value(), "processTransactionVisa");
        } else if (res == -35) {
            throw new CtlsException.ReselectAppCtlsException(EErrorCode.CTLS_RESELECT_APP.value(), "processTransactionVisa");
        } else if (path.path != 2) {
            throw new CtlsException.PathNotSupportedCtlsException(EErrorCode.CTLS_PATH_NOT_SUPP.value(), "processTransactionVisa");
        } else if (acType.type == 0) {
            retCode = EErrorCode.CTLS_OK.value();
        } else {
            // Processing restrictions returns -0x1b or 0 on the paths handled below; any other
            // non-zero value sends the cardholder to the contact interface.
            retCode = ClssWaveApi.Clss_ProcRestric_Wave();
            if (retCode == -0x1b) {
                // isExpired returns false both when the card date is later and when tag 5F24
                // cannot be read or is not 3 bytes long, so each of those cases terminates here.
                if (isExpired(clssTransParams) == false) {
                    throw new CtlsException.TerminateTransactionCtlsException(EErrorCode.CTLS_TERMINATE.value(), "processTransactionVisa");
                }

                acType.type = 0;
                retCode = EErrorCode.CTLS_OK.value();
            } else if (retCode != 0) {
                throw new CtlsException.UseContactCtlsException(EErrorCode.CTLS_USE_CONTACT.value(), "processTransactionVisa");
            } else {
                // Loads the matching CA public key into the kernel before card authentication.
                addWaveCapk();

                DDAFlag ddaRes = new DDAFlag();
                // This result is returned unchanged; the coherence check and the acType changes
                // below do not alter it.
                retCode = ClssWaveApi.Clss_CardAuth_Wave(acType, ddaRes);
                if (isPanAndTrack2Coherent(ddaRes) == false) {
                    throw new CtlsException.DataErrorCtlsException(EErrorCode.CTLS_DATA_ERR.value(), "processTransactionVisa");
                }

                // When the card returns type 1 and the floor limit was flagged as exceeded, the
                // type becomes 0 if the reader TTQ marked offline-only, otherwise 2.
                if (acType.type == 1 && preProcessingInfo.ucRdCLFLmtExceed != 0x00) {
                    if (isOfflineOnly == 0x01) {
                        acType.type = 0;
                    } else {
                        acType.type = 2;
                    }
                }
            }
        }
        return retCode;
    }

    /**
     * Returns true without any check when the DDA flag is 1. Otherwise a missing PAN gives false
     * only when the flag is 0, and a missing Track 2 always gives false.
     */
    private static boolean isPanAndTrack2Coherent(DDAFlag ddaRes) {
        boolean coherent = true;

        if (ddaRes.flag != 1) {
            byte[] pan;
            try {
                pan = ctls.ctlsGetTlvData(0x5A);
            } catch (CtlsException e) {
                if (ddaRes.flag == 0) {
                    return false;
                }

                return true;
            }

            byte[] track2;
            try {
                track2 = ctls.ctlsGetTlvData(0x57);
            } catch (CtlsException e) {
                return false;
            }

            // PAN + 3 min length
            if ((pan.length >= track2.length) || (pan.length < 3)) {
                // The PAN must be at least 3 bytes long and strictly shorter than Track 2, because
                // Track 2 is indexed at pan.length below.
                coherent = false;
            } else if ((Arrays.equals(pan, Arrays.copyOfRange(track2, 0,
                    pan.length)) && (track2[pan.length] > -103)) || (Arrays.equals(
                    Arrays.copyOfRange(pan, 0, pan.length-1), Arrays.copyOfRange(
                            track2, 0, pan.length-1)) && (pan[pan.length-1] & 0xf0) ==
                    (track2[pan.length-1] & 0xf0) && (pan[pan.length-1] & 0xf) > 9 &&
                    (track2[pan.length-1] & 0xf) > 9)) {
            } else {
                // Reached when neither pattern matches. The first pattern needs the whole PAN to
                // match the start of Track 2 and the next Track 2 byte, as a signed byte, to be
                // above -103: 0xD4 reads as -44 and passes, 0x80 reads as -128 and fails. The
                // second allows a differing last byte if the high nibbles match and both low
                // nibbles exceed 9, e.g. PAN 0x5F against Track 2 0x5D.
                coherent = false;
            }
        }

        return coherent;
    }

    /**
     * Returns false when tag 9F38 cannot be read.
     */
    private static boolean checkTtqInPDOL() {
        boolean found = false;

        byte[] data;
        try {
            data = ctls.ctlsGetTlvData(0x9F38);
        } catch (CtlsException e) {
            e.printStackTrace();
            return found;
        }

        int len = data.length;

        // Searches for any adjacent 9F 66 byte pair in the raw PDOL without parsing entry lengths,
        // so the pair is found wherever it lies.
        for (int i = 0; i < len - 1; i++) {
            if (data[i] == (byte)0x9F && data[i+1] == (byte)0x66) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns true only when tag 9F26 can be read and is non-empty; a read failure gives false.
     */
    private static boolean isAppCryptogramAvailable() {
        boolean available = false;

        byte[] data;
        try {
            data = ctls.ctlsGetTlvData(0x9F26);
        } catch (CtlsException e) {
            e.printStackTrace();
            return available;
        }

        if (0 != data.length) {
            available = true;
        }

        return available;
    }

    /**
     * Returns true only when tag 94 can be read and is non-empty; a read failure gives false.
     */
    private static boolean checkAFL() {
        boolean available = false;

        byte[] afl;
        try {
            afl = ctls.ctlsGetTlvData(0x0094);
        } catch (CtlsException e) {
            e.printStackTrace();
            return available;
        }

        if (0 != afl.length) {
            available = true;
        }

        return available;
    }

    /**
     * Returns true only when tag 57 can be read and is non-empty; a read failure gives false.
     */
    private static boolean isTrack2Available() {
        boolean available = false;

        byte[] data;
        try {
            data = ctls.ctlsGetTlvData(0x0057);
        } catch (CtlsException e) {
            e.printStackTrace();
            return available;
        }

        if (0 != data.length) {
            available = true;
        }

        return available;
    }

    /**
     * Chooses between a limit set matching the card's program ID and the default limit set with an
     * empty program ID, then sets TTQ byte 1 bits and exceed flags in inf by comparing the
     * authorised amount to the limits.
     */
    private static void checkProgramIdAndApplyLimits(TransParam params, Clss_PreProcInterInfo inf, byte trxType){
        boolean zeroAmount = false;
        if (params.getUlAmntAuth() == 0)
        {
            zeroAmount = true;
        }
        if (ctlsAppData != null) {
            List<LimitSet> limitSetListWithProperCurrency = updateConfig.getCtlsAppData().getLimitSetList();
            ByteArray programId = new ByteArray(16);
            LimitSet limitSetForProgramId = null;
            // The labelled block is left as soon as a limit set whose non-empty program ID equals
            // the card's tag 9F5A value is found; if the tag is missing, limitSetForProgramId
            // stays null.
            programIdFindLimitSetLabel:
            {
                if (findProgramId(programId))
                    for (LimitSet ls :
                            limitSetListWithProperCurrency) {
                        if (ls.getAppProgramId().length != 0 && Arrays.equals(ls.getAppProgramId(), programId.data))
                        {
                            limitSetForProgramId = ls;
                            break programIdFindLimitSetLabel;
                        }
                    }
            }
            if ((inf.aucReaderTTQ[0] & 0x08) != 0)
                isOfflineOnly=0x01;
            else
                isOfflineOnly=0x00;
            Clss_ProgramID_II prgIdParams = new Clss_ProgramID_II();
            // Default branch: the exceed flags are only ever set here, never cleared, so values
            // already in inf stay.
            if (limitSetForProgramId == null)
            {
                LimitSet chosenLimitSet = null;
                for (LimitSet ls :
                        limitSetListWithProperCurrency) {
                    if (ls.getAppProgramId().length == 0) {
                        chosenLimitSet = ls;
                        break;
                    }
                }
                // A zero authorised amount sets bit 0x80 of TTQ byte 1 in this branch only.
                if (zeroAmount) {
                    inf.aucReaderTTQ[1] = (byte) (inf.aucReaderTTQ[1] | (byte) 0x80);
                }
                long trxLimit, cvmLimit, floorLimit;

                // With no default limit set all three limits are 0, so any amount trips the
                // transaction and CVM limits and any positive amount trips the floor limit.
                if (chosenLimitSet == null) {
                    trxLimit = 0;
                    cvmLimit = 0;
                    floorLimit = 0;
                } else {
                    trxLimit = Long.valueOf(Utils.bcd2Str(chosenLimitSet.getReaderCtlsTranLimit()));
                    cvmLimit = Long.valueOf(Utils.bcd2Str(chosenLimitSet.getReaderCVMRequiredLimit()));
                    floorLimit = Long.valueOf(Utils.bcd2Str(chosenLimitSet.getReaderCtlsFloorLimit()));
                }
                // The transaction and CVM limits use >=, the floor limit uses >. With amount 5000
                // and limits 10000, 3000 and 5000, only the CVM limit is exceeded, because 5000 >
                // 5000 is false.
                if(params.getUlAmntAuth() >= trxLimit){
                    inf.ucRdCLTxnLmtExceed = (byte)1;
                    inf.ucCLAppNotAllowed = (byte)1;
                }
                if(params.getUlAmntAuth() >= cvmLimit){
                    inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] | (byte)0x40);
                    inf.ucRdCVMLmtExceed = (byte)1;
                }
                if(params.getUlAmntAuth() > floorLimit){
                    inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] | (byte)0x80);
                    inf.ucRdCLFLmtExceed = (byte)1;
                }
            }
            else
            {
                // Long.valueOf throws NumberFormatException if the BCD-to-string result is not a
                // plain number.
                long trxLimit = Long.valueOf(Utils.bcd2Str(limitSetForProgramId.getReaderCtlsTranLimit()));
                long cvmLimit = Long.valueOf(Utils.bcd2Str(limitSetForProgramId.getReaderCVMRequiredLimit()));
                long floorLimit = Long.valueOf(Utils.bcd2Str(limitSetForProgramId.getReaderCtlsFloorLimit()));
                // For transaction type 0x20 the kernel gets no CVM limit, and an empty floor limit
                // with its flag still set.
                if (trxType == 0x20)
                    prgIdParams.ucRdCVMLmtFlg = (byte)0x00;
                else
                {
                    if (limitSetForProgramId.getReaderCVMRequiredLimit() != null)
                    {
                        prgIdParams.aucRdCVMLmt = limitSetForProgramId.getReaderCVMRequiredLimit();
                        prgIdParams.ucRdCVMLmtFlg = (byte)0x01;
                    }
                }
                if (trxType == 0x20)
                {
                    prgIdParams.aucRdClssFLmt = new byte[0];
                    prgIdParams.ucRdClssFLmtFlg = (byte)0x01;
                }
                else
                {
                    if (limitSetForProgramId.getReaderCtlsFloorLimit() != null)
                    {
                        prgIdParams.aucRdClssFLmt = limitSetForProgramId.getReaderCtlsFloorLimit();
                        prgIdParams.ucRdClssFLmtFlg = (byte)0x01;
                    }
                }
                if (limitSetForProgramId.getReaderCtlsTranLimit() != null)
                {
                    prgIdParams.aucRdClssTxnLmt = limitSetForProgramId.getReaderCtlsTranLimit();
                    prgIdParams.ucRdClssTxnLmtFlg = (byte)0x01;
                }
                if (limitSetForProgramId.getReaderCtlsTermFloorLimit() != null)
                {
                    prgIdParams.aucTermFLmt = limitSetForProgramId.getReaderCtlsTermFloorLimit();
                    prgIdParams.ucTermFLmtFlg = (byte)0x01;
                }
                prgIdParams.ucPrgramIdLen = (byte) programId.length;
                prgIdParams.aucProgramId = programId.data;
                prgIdParams.ucStatusCheckFlg = (byte)limitSetForProgramId.getStatusCheckAllowedFlag();
                prgIdParams.ucAmtZeroNoAllowed = (byte)limitSetForProgramId.getZeroAmountAllowedFlag();
                // The kernel is given the program-ID limits through the DRL parameters, while inf
                // is recomputed locally from the same limits below.
                ClssWaveApi.Clss_SetDRLParam_II_Wave(prgIdParams);
                // The flags and the top two bits of TTQ byte 1 are cleared first, so only this
                // limit set's comparisons decide them; 0x3F keeps the low six bits.
                inf.ucRdCLTxnLmtExceed = (byte)0x00;
                inf.ucRdCVMLmtExceed = (byte)0x00;
                inf.ucRdCLFLmtExceed = (byte)0x00;
                inf.ucCLAppNotAllowed = (byte)0x00;
                inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] & (byte)0x3F);
                if(params.getUlAmntAuth() >= trxLimit){
                    inf.ucRdCLTxnLmtExceed = 1;
                    inf.ucCLAppNotAllowed = 1;
                }
                if(params.getUlAmntAuth() >= cvmLimit){
                    inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] | (byte)0x40);
                    inf.ucRdCVMLmtExceed = 1;
                }
                if(params.getUlAmntAuth() > floorLimit){
                    inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] | (byte)0x80);
                    inf.ucRdCLFLmtExceed = 1;
                }
            }
            // For type 0x20, bit 0x40 is cleared and bits 0x80, 0x20 and 0x10 are set, whatever
            // branch ran: 0x40 becomes 0x00, then 0xB0.
            if (trxType == 0x20)
            {
                inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] & (byte)0xBF);
                inf.aucReaderTTQ[1] = (byte)(inf.aucReaderTTQ[1] | (byte)0xB0);
            }
        }
    }

    /**
     * Stores tag 9F5A in programId and returns true only when it is read and non-empty; otherwise
     * programId keeps its data from construction.
     */
    private static boolean findProgramId(ByteArray programId) {
        try {
            byte[] res = ctls.ctlsGetTlvData(0x9F5A);
            if (res != null && res.length > 0) {
                programId.data = res;
                programId.length = res.length;
                return true;
            }
        } catch (CtlsException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the kernel's current reader parameters and overwrites the currency, terminal ID and
     * country code. When the kernel ID's first byte is not the VIS kernel it returns -1, so none
     * of these fields are written back to the kernel.
     */
    private static int setParameters(byte[]currCode, byte exponent) throws CtlsException.ParameterErrorCtlsException, CtlsException.APIOrderErrorCtlsException {
        Clss_ReaderParam rp = new Clss_ReaderParam();
        Clss_SchemeID_Info[] sid = new Clss_SchemeID_Info[2];
        int res;

        String terminalId = initConfig.getTermId();

        res = ClssWaveApi.Clss_GetReaderParam_Wave(rp);
        switch(EErrorCode.fromValue(res))
        {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "setParameters");
        }
        rp.aucTmTransCur = currCode;
        rp.ucTmTransCurExp = exponent;

        // A null terminal ID is replaced by a single zero byte.
        if(terminalId != null){
            rp.aucTmID = Utils.str2Bcd(terminalId);
        }
        else{
            rp.aucTmID = new byte[]{0x00};
        }
        rp.aucTmCntrCode = Utils.str2Bcd(initConfig.getCountryCode());

        // Reader parameters are only set for the Visa kernel
        if(ctlsAppData.getKernelId()[0] != KernelType.KERNEL_TYPE_VIS.getId()){
            return -1;
        }

        byte terminalType = initConfig.getTerminalType();

        rp.ucTmType = terminalType;
        rp.aucTmCap = updateConfig.getTerminalCapabilities().getCtlsTermCapabilities();
        rp.aucTmCapAd = updateConfig.getTerminalCapabilities().getCtlsAddTermCapabilities();

        res = ClssWaveApi.Clss_SetReaderParam_Wave(rp);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "setParameters");
            case CTLS_API_ORDER_ERR:
                throw new CtlsException.APIOrderErrorCtlsException(res, "setParameters");
        }

        // Both schemes are registered with flag 0x01 and a two-byte zero array.
        sid[0] = new Clss_SchemeID_Info(SCHEME_VISA_WAVE_3, (byte) 0x01, new byte[2]);
        sid[1] = new Clss_SchemeID_Info(SCHEME_VISA_WAVE_2,(byte)0x01, new byte[2]);
        ClssWaveApi.Clss_SetRdSchemeInfo_Wave((byte)sid.length, sid);

        return 0;
    }

    /**
     * Sets the Wave AID parameters from the default limit set with an empty program ID, then
     * stores the merchant name and location as tag 9F4E when present; errors are reported under
     * the name "setParameters".
     */
    private static int setAidPar() throws CtlsException.ParameterErrorCtlsException, CtlsException.APIOrderErrorCtlsException, CtlsException.DataErrorCtlsException {
        CtlsAppData appPar = updateConfig.getCtlsAppData();

        int res;

        List<LimitSet> limitSets = updateConfig.getCtlsAppData().getLimitSetList();


        // Picks the first limit set with an empty program ID; with none, the terminal floor limit
        // stays 0.
        LimitSet chosenLimitSet = null;
        for (LimitSet ls :
                limitSets) {
            if (ls.getAppProgramId().length == 0) {
                chosenLimitSet = ls;
                break;
            }
        }

        long ulTermFLmt = 0;

        if (chosenLimitSet != null) {
            ulTermFLmt = Long.valueOf(Utils.bcd2Str(chosenLimitSet.getReaderCtlsTermFloorLimit()));
        }
        // Two CVM requirements are sent, signature then online PIN, with domestic-only off and DDA
        // version 1.
        Clss_VisaAidParam TVisaAidParam = new Clss_VisaAidParam();
        {
            TVisaAidParam.ucCvmReqNum = 2;
            TVisaAidParam.aucCvmReq[0] = RD_CVM_REQ_SIG;
            TVisaAidParam.aucCvmReq[1] = RD_CVM_REQ_ONLINE_PIN;
            TVisaAidParam.ucDomesticOnly = 0x00;
            TVisaAidParam.ucEnDDAVerNo = 0x01;
            TVisaAidParam.ulTermFLmt = ulTermFLmt;
        }

        res = ClssWaveApi.Clss_SetVisaAidParam_Wave(TVisaAidParam);
        switch (EErrorCode.fromValue(res)) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "setParameters");
        }

        String merchantNameLoc = appPar.getMerchantNameLocation();

        if (merchantNameLoc != null) {
            byte[] mnl = Utils.str2Bcd(merchantNameLoc);
            res = ClssWaveApi.Clss_SetTLVData_Wave((short) 0x9F4E, mnl, mnl.length);
            switch (EErrorCode.fromValue(res)) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(res, "setParameters");
                case CTLS_API_ORDER_ERR:
                    throw new CtlsException.APIOrderErrorCtlsException(res, "setParameters");
                case CTLS_DATA_ERR:
                    throw new CtlsException.DataErrorCtlsException(res, "setParameters");
            }
        }

        return 0;
    }


    /**
     * Compares the first two bytes of tag 5F24 with the first two bytes of the transaction date,
     * year first, then month only if the years are equal; the day byte is ignored. Card 0x12 0x05
     * against terminal 0x12 0x07 gives equal years and 7 > 5, so expired.
     */
    private static boolean isExpired(Clss_TransParam params)
    {
        boolean expired = false;

        byte[] result;
        try {
            result = ctls.ctlsGetTlvData(0x5F24);
        } catch (CtlsException e) {
            e.printStackTrace();
            return expired;
        }

        // A read failure or a value that is not 3 bytes long gives false.
        if (result.length == 3)
        {
            int cardYint = binToInt(result[0]);
            int termYint = binToInt(params.aucTransDate[0]);

            if (termYint > cardYint) {expired = true;}
            else if (termYint == cardYint)
            {
                int cardMint = binToInt(result[1]);
                int termMint = binToInt(params.aucTransDate[1]);
                if (termMint > cardMint) {expired = true;}
            }
        }
        return expired;
    }

    /**
     * Turns a BCD byte into its two-digit decimal value: 0x25 becomes the characters '2' and '5'
     * and then 25. A nibble above 9 gives a non-digit character, and Integer.parseInt throws
     * NumberFormatException.
     */
    private static int binToInt(byte bin) {
        char[] tab = new char[2];
        tab[0] = (char)(((bin >> 0x04) & 0x0F) + (byte)0x30);
        tab[1] = (char)((bin & 0x0f) + (byte)0x30);
        int integer = Integer.parseInt(new String(tab));
        return integer;
    }

    /**
     * Reads the AID (tag 4F) and CA key index (tag 8F) from the kernel and adds the first
     * configured CA key whose index and 5-byte RID both match; when none match no key is added. It
     * returns 0 in every case.
     */
    private static int addWaveCapk(){
        ByteArray RID = new ByteArray();
        ByteArray keyIdx = new ByteArray();
        ClssWaveApi.Clss_GetTLVData_Wave((short)0x004F, RID);
        ClssWaveApi.Clss_GetTLVData_Wave((short)0x008F, keyIdx);

        // The RID is the first 5 bytes of the AID, so an AID shorter than 5 bytes makes arraycopy
        // throw.
        byte [] rid = new byte[5];
        System.arraycopy(RID.data, 0, rid, 0, 5);

        EMV_CAPK capk = new EMV_CAPK();

        List<CaPublicKey> caPublicKeys = initConfig.getCaPublicKeys();

        for (CaPublicKey caKeyData :
                caPublicKeys) {
            {
                // One EMV_CAPK object is refilled for every candidate key, with an empty expiry
                // date and hash and algorithm indicators fixed at 1.
                capk.expDate = new byte[]{};
                capk.hashInd = 1;
                capk.arithInd = 1;
                capk.keyID = caKeyData.getKeyIndexTerminal();
                capk.modul = caKeyData.getKeyModulus();
                capk.modulLen = (short) capk.modul.length;
                capk.exponent = caKeyData.getKeyExponent();
                capk.exponentLen = (byte) capk.exponent.length;
                capk.checkSum = caKeyData.getCheckSum();
                capk.rID = caKeyData.getRid();
            }
            // Only the first byte of the kernel's key index is compared with the configured key
            // ID.
            if (keyIdx.data[0] != capk.keyID || !Arrays.equals(capk.rID, rid))
                continue;
            ClssWaveApi.Clss_AddCAPK_Wave(capk);
            break;
        }
        return 0;
    }

}
