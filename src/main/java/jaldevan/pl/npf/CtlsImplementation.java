/*
 * Runs contactless card payments through the PAX entry point library (ClssEntryApi) and its
 * PayPass (ClssPassApi) and PayWave (ClssWaveApi) kernels. Each integer return code is mapped
 * through EErrorCode, and selected codes become typed CtlsException subclasses while the rest pass
 * silently. The usual order is: ctlsInit and ctlsUpdateConfig store configuration;
 * ctlsUpdatePreProcInfo loads AID combinations and amounts and pre-processes; ctlsPerformPpse,
 * ctlsAppSelection or ctlsSelectApp reach finalSelect, which records the kernel type, final select
 * data and pre-processing indicators; ctlsProcessTransaction hands these shared fields to the
 * chosen kernel. The data getters and the LED and beep signals work afterwards, the getters
 * branching on currentKernelType.
 */
package jaldevan.pl.npf;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.jemv.clcommon.ACType;
import com.pax.jemv.clcommon.ByteArray;
import com.pax.jemv.clcommon.Clss_CandListEx;
import com.pax.jemv.clcommon.Clss_Combination;
import com.pax.jemv.clcommon.Clss_PreProcInfo;
import com.pax.jemv.clcommon.Clss_PreProcInterInfo;
import com.pax.jemv.clcommon.Clss_TransParam;
import com.pax.jemv.clcommon.KernType;
import com.pax.jemv.clcommon.TransactionPath;
import com.pax.jemv.entrypoint.api.ClssEntryApi;
import com.pax.jemv.paypass.api.ClssPassApi;
import com.pax.jemv.paywave.api.ClssWaveApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldevan.pl.npf.ctls.enums.CVMR;
import jaldevan.pl.npf.ctls.enums.CVMType;
import jaldevan.pl.npf.ctls.enums.EErrorCode;
import jaldevan.pl.npf.ctls.enums.KernelType;
import jaldevan.pl.npf.ctls.enums.TLV;
import jaldevan.pl.npf.ctls.exceptions.CtlsException;
import jaldevan.pl.npf.ctls.models.AppSelectionResult;
import jaldevan.pl.npf.ctls.models.CtlsCandidateEntry;
import jaldevan.pl.npf.ctls.models.CtlsCombinationList;
import jaldevan.pl.npf.ctls.models.CtlsInitConfig;
import jaldevan.pl.npf.ctls.models.CtlsUpdateConfig;
import jaldevan.pl.npf.ctls.models.CtlsVersionResponse;
import jaldevan.pl.npf.ctls.models.ProcessTransactionResult;
import jaldevan.pl.npf.ctls.models.TransParam;
import jaldevan.pl.npf.ctls.paypass.PayPass;
import jaldevan.pl.npf.ctls.paywave.PayWave;
import jaldevan.pl.npf.pal.enums.EBeepMode;
import jaldevan.pl.npf.utils.Utils;

/**
 * This class is the implementation of TCTLS module
 */

public class CtlsImplementation implements CtlsInterface {

    private static final String TAG = "CTLS_IMPL";
    private CtlsInitConfig ctlsInitConfig;
    private CtlsUpdateConfig ctlsUpdateConfig;
    private IDAL iDal;
    /**
     * Kernel type byte that every kernel-dependent switch reads. Value 2 routes to PayPass and 3
     * to PayWave; anything else raises UnknownKernelCtlsException. finalSelect sets it from the
     * reported kernel ID, and ctlsSetCurrentKernelType can override it.
     */
    private byte currentKernelType;
    /**
     * Final select response kept by finalSelect. It stays null until a final select succeeds, so
     * ctlsGetFinalSelectData and ctlsProcessTransaction need a selection first.
     */
    private ByteArray finalSelectData;
    /**
     * Copy of the amounts, type, number, date and time built in ctlsUpdatePreProcInfo, which
     * ctlsProcessTransaction passes to either kernel.
     */
    private TransParam transParam;
    Clss_PreProcInfo preProcInfo = new Clss_PreProcInfo();;
    /**
     * A single entry object reused for every combination. Each loop pass rewrites the fields it
     * sets before handing the entry to Clss_AddCombination_Entry.
     */
    Clss_Combination combinationEntry = new Clss_Combination();;
    /**
     * Replaced by updatePreProcIndicators after a final select that reports a nonzero kernel ID,
     * and passed to both kernels during processing.
     */
    Clss_PreProcInterInfo preProcInterInfo = new Clss_PreProcInterInfo();

    /**
     * Number of empty candidate slots created before Clss_GetCandListEx_Entry fills them in
     * updatePreProcIndicators.
     */
    public static final int CANDIDATE_LIST_SIZE = 32;

    /**
     * Package-private; the device abstraction is used here only to reach the internal PICC reader
     * for LED control.
     */
    CtlsImplementation(IDAL iDal) {
        this.iDal = iDal;
    }

    /**
     * Steps run in a fixed order: core init, clear combinations, add one combination per config
     * entry, set the amount, run entry point pre-processing, then empty both kernels' CA public
     * key stores. A ParameterError while adding a combination stops the loop, so later entries are
     * not added. Pre-processing raises ParameterError or UseContact, and all other codes are
     * ignored.
     */
    @Override
    public void ctlsUpdatePreProcInfo(long trxAmount,
                                      long amountOther,
                                      long trxNum,
                                      byte emvTrxType,
                                      String date,
                                      String time,
                                      CtlsCombinationList[] config)
            throws CtlsException.ParameterErrorCtlsException, CtlsException.OverflowCtlsException, CtlsException.UseContactCtlsException {
        /* initialize data elements that are related to communication between the Application  and Entry Point */
        ClssEntryApi.Clss_CoreInit_Entry();

        /* load AID related configuration information */
        ClssEntryApi.Clss_DelAllCombination_Entry();

        // A null config array throws NullPointerException here; an empty one leaves the entry
        // point with no combinations before pre-processing.
        for (CtlsCombinationList ccl : config) {

            /**
             * Set the reader limits and their flags; the transaction limit flag stays off for Visa
             */
            KernelType kernelType = KernelType.fromId(ccl.getKernelId());
            combinationEntry.ulTermFLmt = Utils.bytesToLong(ccl.getReaderCtlsTermFloorLimit());
            combinationEntry.aucRdClssTxnLmt = ccl.getReaderCtlsTrnsLimit();
            combinationEntry.aucRdCVMLmt = ccl.getReaderCVMRequiredLimit();
            combinationEntry.aucRdClssFLmt = ccl.getReaderCtlsFloorLimit();
            // Each limit flag is 1 when the matching limit array is present and 0 when it is null.
            // For example, a null CVM required limit turns off the CVM limit check for that AID.
            combinationEntry.ucTermFLmtFlg = (byte) (ccl.getReaderCtlsTermFloorLimit() != null ? CTLS_LIMIT_ACTIVE_AND_EXISTS : CTLS_LIMIT_DEACTIVATED);
            // The contactless transaction limit flag is forced to 0 for the Visa kernel even when
            // a limit is supplied. The limit bytes themselves are still copied above.
            combinationEntry.ucRdClssTxnLmtFlg = (byte) (ccl.getReaderCtlsTrnsLimit() != null && kernelType != KernelType.KERNEL_TYPE_VIS ? CTLS_LIMIT_ACTIVE_AND_EXISTS : CTLS_LIMIT_DEACTIVATED);
            combinationEntry.ucRdCVMLmtFlg = (byte) (ccl.getReaderCVMRequiredLimit() != null ? CTLS_LIMIT_ACTIVE_AND_EXISTS : CTLS_LIMIT_DEACTIVATED);
            combinationEntry.ucRdClssFLmtFlg = (byte) (ccl.getReaderCtlsFloorLimit() != null ? CTLS_LIMIT_ACTIVE_AND_EXISTS : CTLS_LIMIT_DEACTIVATED);

            combinationEntry.aucAID = ccl.getAid();
            // The AID length is cast to byte, so getAid must be non-null. A 7-byte AID gives
            // ucAidLen 7.
            combinationEntry.ucAidLen = (byte) ccl.getAid().length;
            combinationEntry.ucKernIDLen = 1;
            // Writes into the kernel ID array already on the reused entry. Only its first byte
            // counts because the length is fixed at 1.
            combinationEntry.aucKernelID[0] = ccl.getKernelId();
            combinationEntry.ucZeroAmtNoAllowed = (byte) ccl.getZeroAmountAllowedFlag();
            combinationEntry.ucStatusCheckFlg = (byte) ccl.getStatusCheckSupportFlag();
            combinationEntry.aucReaderTTQ = ccl.getTtq();
            combinationEntry.ucCrypto17Flg = 0;
            combinationEntry.aucRFU = null;

            // Only CTLS_PARAM_ERR aborts; any other return code, including an overflow, is ignored
            // and the loop continues.
            int res = ClssEntryApi.Clss_AddCombination_Entry(combinationEntry);
            EErrorCode error = EErrorCode.fromValue(res);
            switch (error) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(res, "ctlsUpdatePreProcInfo");
                default:
            }
        }

        // The authorised amount is also passed to the entry point as bytes from Utils.longToBytes,
        // separately from the transaction parameters below.
        ClssEntryApi.Clss_SetAmount_Entry(Utils.longToBytes(trxAmount));

        /**
         * initialize transParam used by the kernel processing
         */
        Clss_TransParam paxTransParam = new Clss_TransParam();
        paxTransParam.ulAmntAuth = trxAmount;
        paxTransParam.ulAmntOther = amountOther;
        paxTransParam.ucTransType = emvTrxType;
        paxTransParam.ulTransNo = trxNum;

        // Exactly three bytes of each converted date and time are copied. A conversion result
        // shorter than three bytes makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(Utils.str2Bcd(date), 0, paxTransParam.aucTransDate, 0, 3);
        System.arraycopy(Utils.str2Bcd(time), 0, paxTransParam.aucTransTime, 0, 3);

        // Values are taken from the PAX structure after it is filled, so the kept TransParam
        // matches what pre-processing received.
        transParam = new TransParam();
        transParam.setUlAmntAuth(paxTransParam.ulAmntAuth);
        transParam.setUlAmntOther(paxTransParam.ulAmntOther);
        transParam.setAucTransDate(paxTransParam.aucTransDate);
        transParam.setAucTransTime(paxTransParam.aucTransTime);
        transParam.setUcTransType(paxTransParam.ucTransType);
        transParam.setUlTransNo(paxTransParam.ulTransNo);

        // Pre-processing runs after combinations and amount are loaded, because it uses them to
        // decide per-AID limit outcomes.
        int res = ClssEntryApi.Clss_PreTransProc_Entry(paxTransParam);

        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "ctlsUpdatePreProcInfo");
            case CTLS_USE_CONTACT:
                throw new CtlsException.UseContactCtlsException(res, "ctlsUpdatePreProcInfo");
            default:
        }

        // Both kernels' CA public key lists are cleared after every pre-processing call. Any keys
        // a kernel needs afterwards have to be added again after this method returns.
        ClssWaveApi.Clss_DelAllCAPK_Wave();
        ClssPassApi.Clss_DelAllCAPK_MC_MChip();

    }

    /**
     * Rebuilds the entry point AID list from scratch, adding each AID with its selection indicator
     * and its kernel's byte type. CTLS_PARAM_ERR and CTLS_OVERFLOW stop the rebuild and throw, and
     * other codes are ignored.
     */
    private void updateAidList(CtlsCombinationList[] config) throws CtlsException.OverflowCtlsException, CtlsException.ParameterErrorCtlsException {
        ClssEntryApi.Clss_DelAllAidList_Entry();
        for (CtlsCombinationList ccl : config) {
            byte[] aid = ccl.getAid();
            int appSelectionIndicator = ccl.getAppSelectionIndicator();
            KernelType kernelType = KernelType.fromId(ccl.getKernelId());
            int res = ClssEntryApi.Clss_AddAidList_Entry(aid, (byte) aid.length, (byte) appSelectionIndicator, kernelType.getByteType());
            EErrorCode error = EErrorCode.fromValue(res);
            switch (error) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(res, "updateAidList");
                case CTLS_OVERFLOW:
                    throw new CtlsException.OverflowCtlsException(res, "updateAidList");
                default:
                    break;
            }
        }
    }

    @Override
    public void ctlsSetCurrentKernelType(byte krType)
            throws CtlsException {
        // Stored as given without validation; an unknown value only fails later, in the switch
        // statements that raise UnknownKernelCtlsException.
        currentKernelType = krType;
    }

    @Override
    public byte ctlsGetCurrentKernelId() throws CtlsException {
        // Converts the stored type byte back into the kernel ID through KernelType.fromType.
        KernelType kernelType = KernelType.fromType(currentKernelType);
        return kernelType.getId();
    }

    @Override
    public String ctlsErrorCodeToString(int errCode) throws CtlsException {
        // Returns the EErrorCode constant name for the code, so the text is whatever
        // EErrorCode.fromValue maps that number to.
        EErrorCode errorCode = EErrorCode.fromValue(errCode);
        return errorCode.name();
    }

    /**
     * Keeps the init config for later kernel processing, then resets the entry point core and
     * applies the extend function settings. Only CTLS_PARAM_ERR from either step throws.
     */
    @Override
    public void ctlsInit(CtlsInitConfig config)
            throws CtlsException.ParameterErrorCtlsException {

        this.ctlsInitConfig = config;

        /* initialize data elements that are related to communication between the Application and Entry Point */
        int res = ClssEntryApi.Clss_CoreInit_Entry();

        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "ctlsErrorCodeToString");
            default:
        }

        // The extend function is applied after core init; running core init afterwards would reset
        // the entry point state that this setting relies on.
        res = CtlsSetExtendFunction();
        error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "ctlsErrorCodeToString");
            default:
        }
    }

    @Override
    public void ctlsUpdateConfig(CtlsUpdateConfig config)
            throws CtlsException {
        // Stored only; it takes effect when ctlsProcessTransaction passes it to the kernel.
        this.ctlsUpdateConfig = config;
    }

    @Override
    public void ctlsPerformPpse()
            throws CtlsException.ParameterErrorCtlsException,
            CtlsException.ICCardCommandFailedCtlsException,
            CtlsException.ICCardBlockedCtlsException,
            CtlsException.NoAppSupportedCtlsException,
            CtlsException.AppBlockedCtlsException,
            CtlsException.NoAppPPSECtlsException {


        // Runs entry point application selection with both arguments 0. The six listed codes
        // throw, and any other code is treated as success.
        int res = ClssEntryApi.Clss_AppSlt_Entry(0, 0);
        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "ctlsPerformPpse");
            case CTLS_CMD_ERR:
                throw new CtlsException
                        .ICCardCommandFailedCtlsException(res, "ctlsPerformPpse");
            case CTLS_BLOCK:
                throw new CtlsException
                        .ICCardBlockedCtlsException(res, "ctlsPerformPpse");
            case CTLS_NO_APP:
                throw new CtlsException
                        .NoAppSupportedCtlsException(res, "ctlsPerformPpse");
            case CTLS_APP_BLOCK:
                throw new CtlsException
                        .AppBlockedCtlsException(res, "ctlsPerformPpse");
            case CTLS_NO_APP_PPSE_ERR:
                throw new CtlsException
                        .NoAppPPSECtlsException(res, "ctlsPerformPpse");
            default:
        }
    }

    /**
     * Performs the same application selection as ctlsPerformPpse and then final select. Calling
     * ctlsPerformPpse first and then this method selects twice; ctlsPerformPpse followed by
     * ctlsSelectApp selects once.
     */
    @Override
    public AppSelectionResult ctlsAppSelection()
            throws CtlsException.ParameterErrorCtlsException,
            CtlsException.ICCardCommandFailedCtlsException,
            CtlsException.ICCardBlockedCtlsException,
            CtlsException.NoAppSupportedCtlsException,
            CtlsException.AppBlockedCtlsException,
            CtlsException.NoAppPPSECtlsException,
            CtlsException.NoAppInCandidateList,
            CtlsException.DataErrorCtlsException,
            CtlsException.ReselectAppCtlsException,
            CtlsException.UseContactCtlsException,
            CtlsException.TryAnotherInterfaceCtlsException,
            CtlsException.CommandResponseErrorCtlsException,
            CtlsException.NotFoundCtlsException {

        int res = ClssEntryApi.Clss_AppSlt_Entry(0, 0);
        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "ctlsPerformPpse");
            case CTLS_CMD_ERR:
                throw new CtlsException
                        .ICCardCommandFailedCtlsException(res, "ctlsPerformPpse");
            case CTLS_BLOCK:
                throw new CtlsException
                        .ICCardBlockedCtlsException(res, "ctlsPerformPpse");
            case CTLS_NO_APP:
                throw new CtlsException
                        .NoAppSupportedCtlsException(res, "ctlsPerformPpse");
            case CTLS_APP_BLOCK:
                throw new CtlsException
                        .AppBlockedCtlsException(res, "ctlsPerformPpse");
            case CTLS_NO_APP_PPSE_ERR:
                throw new CtlsException
                        .NoAppPPSECtlsException(res, "ctlsPerformPpse");
            default:
        }

        return finalSelect();
    }

    @Override
    public byte[] ctlsGetFinalSelectData() throws CtlsException {
        // Returns a copy trimmed to the reported length, so changes to the result do not reach the
        // stored response. Before any final select the stored field is null.
        return Arrays.copyOfRange(finalSelectData.data, 0, finalSelectData.length);
    }

    @Override
    public AppSelectionResult ctlsSelectApp() throws CtlsException.TryAnotherInterfaceCtlsException, CtlsException.UseContactCtlsException, CtlsException.NoAppInCandidateList, CtlsException.ParameterErrorCtlsException, CtlsException.AppBlockedCtlsException, CtlsException.ReselectAppCtlsException, CtlsException.DataErrorCtlsException, CtlsException.ICCardCommandFailedCtlsException, CtlsException.ICCardBlockedCtlsException, CtlsException.CommandResponseErrorCtlsException, CtlsException.NotFoundCtlsException {
        // Final select only, with no application selection step; it relies on an earlier
        // ctlsPerformPpse having built the candidate list.
        return finalSelect();
    }

    /**
     * Final select fills the kernel and AID holders, and nine return codes become exceptions. The
     * kernel ID is then read through the extend function and its first byte becomes
     * currentKernelType. The final select data is fetched and stored, and when the kernel ID
     * starts with a nonzero byte the pre-processing indicators for the first candidate are
     * refreshed.
     */
    @NonNull
    private AppSelectionResult finalSelect() throws CtlsException.ParameterErrorCtlsException, CtlsException.ICCardCommandFailedCtlsException, CtlsException.CommandResponseErrorCtlsException, CtlsException.NoAppInCandidateList, CtlsException.AppBlockedCtlsException, CtlsException.ICCardBlockedCtlsException, CtlsException.TryAnotherInterfaceCtlsException, CtlsException.UseContactCtlsException, CtlsException.DataErrorCtlsException, CtlsException.ReselectAppCtlsException, CtlsException.NotFoundCtlsException {
        KernType selectedKernel = new KernType();
        ByteArray selectedAid = new ByteArray();


        int res = ClssEntryApi.Clss_FinalSelect_Entry(selectedKernel, selectedAid);

        EErrorCode error = EErrorCode.fromValue(res);
        switch (error){
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "finalSelect");
            // Here CTLS_USE_CONTACT becomes TryAnotherInterfaceCtlsException, whereas
            // pre-processing maps the same code to UseContactCtlsException.
            case CTLS_USE_CONTACT:
                throw new CtlsException
                        .TryAnotherInterfaceCtlsException(res, "finalSelect");
            case CTLS_BLOCK:
                throw new CtlsException
                        .ICCardBlockedCtlsException(res, "finalSelect");
            case CTLS_NO_APP:
                throw new CtlsException
                        .NoAppInCandidateList(res, "finalSelect");
            case CTLS_APP_BLOCK:
                throw new CtlsException
                        .AppBlockedCtlsException(res, "finalSelect");
            case CTLS_LAST_CMD_ERR:
                throw new CtlsException
                        .ICCardCommandFailedCtlsException(res, "finalSelect");
            case CTLS_RSP_ERR:
                throw new CtlsException
                        .CommandResponseErrorCtlsException(res, "finalSelect");
            case CTLS_DATA_ERR:
                throw new CtlsException
                        .DataErrorCtlsException(res, "finalSelect");
            case CTLS_RESELECT_APP:
                throw new CtlsException
                        .ReselectAppCtlsException(res, "finalSelect");
            default:
        }

        AppSelectionResult result = new AppSelectionResult();
        result.setSelectedAid(Arrays.copyOfRange(selectedAid.data, 0, selectedAid.length));
        result.setKernelId(getKernelId());
        // The first kernel ID byte becomes the kernel type. For example, a reported ID of {2}
        // routes later calls to the PayPass branches.
        currentKernelType = result.getKernelId()[0];

        ByteArray dataOut = new ByteArray();
        res = ClssEntryApi.Clss_GetFinalSelectData_Entry(dataOut);
        error = EErrorCode.fromValue(res);

        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, "finalSelect");
            default:
                break;
        }
        // Assigned only after the fetch returns something other than CTLS_PARAM_ERR, so a
        // parameter error leaves the previous final select data in place.
        finalSelectData = dataOut;

        if (result.getKernelId() != null && result.getKernelId()[0] != 0) {
            updatePreProcIndicators();
        }
        return result;
    }

    /**
     * Reads extend function 1 into a 9-byte buffer whose first byte is the ID length. For example,
     * data beginning 1, 3 gives the one-byte ID {3}. The return code of the read is not checked.
     */
    private byte[] getKernelId() {
        // first byte holds the kernel id length, followed by the id itself
        ByteArray dataOut = new ByteArray(9);
        ClssEntryApi.Clss_GetExtendFunction_Entry(1, dataOut, 9);
        int length = dataOut.data[0];
        return Arrays.copyOfRange(dataOut.data, 1, length + 1);
    }

    private void updatePreProcIndicators() throws CtlsException.ParameterErrorCtlsException, CtlsException.UseContactCtlsException, CtlsException.NotFoundCtlsException {
        // Slots are pre-allocated because the entry point fills the given objects rather than
        // creating them.
        Clss_CandListEx[] candListArray = new Clss_CandListEx[CANDIDATE_LIST_SIZE];
        for (int i = 0; i < CANDIDATE_LIST_SIZE; i++) {
            candListArray[i] = new Clss_CandListEx();
        }

        int res = ClssEntryApi.Clss_GetCandListEx_Entry(candListArray);
        // A non-negative result is a count and passes on. A negative one goes through the mapper,
        // which throws only for ParameterError, UseContact or NotFound, so other negative codes
        // continue with the unfilled slots.
        if (res < 0) {
            checkResultForUpdatePreProcIndicators(res);
        }

        byte[] kernelID = getKernelId();
        Clss_PreProcInterInfo preProcInterInfo = new Clss_PreProcInterInfo();
        // Looks up the pre-processing flags using the first candidate's AID and the current kernel
        // ID, so the first candidate is taken as the selected one.
        res = ClssEntryApi.Clss_GetPreProcInterFlgByAid_Entry(candListArray[0].aucTmAID, candListArray[0].ucTmAidLen, kernelID, (byte) 1, preProcInterInfo);
        // This check always runs, so the result is logged at error level even on success.
        checkResultForUpdatePreProcIndicators(res);
        this.preProcInterInfo = preProcInterInfo;
    }

    /**
     * Logs the code and then maps three codes to exceptions named after updatePreProcIndicators.
     * Any other value returns normally.
     */
    private void checkResultForUpdatePreProcIndicators(int res) throws CtlsException.ParameterErrorCtlsException, CtlsException.NotFoundCtlsException, CtlsException.UseContactCtlsException {
        Log.e(TAG, "Res: " + res);
        String method = "updatePreProcIndicators";
        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException
                        .ParameterErrorCtlsException(res, method);
            case CTLS_USE_CONTACT:
                throw new CtlsException.UseContactCtlsException(res, method);
            case CTLS_NOT_FOUND:
                throw new CtlsException.NotFoundCtlsException(res, method);
            default:
        }
    }

    @Override
    public AppSelectionResult ctlsReselectApp() throws CtlsException.ParameterErrorCtlsException, CtlsException.ICCardCommandFailedCtlsException, CtlsException.UseContactCtlsException, CtlsException.TryAnotherInterfaceCtlsException, CtlsException.ReselectAppCtlsException, CtlsException.NoAppInCandidateList, CtlsException.CommandResponseErrorCtlsException, CtlsException.AppBlockedCtlsException, CtlsException.DataErrorCtlsException, CtlsException.ICCardBlockedCtlsException, CtlsException.NotFoundCtlsException {
        // Removes the current candidate from the entry point list before final select runs again,
        // so the next candidate is selected. If the list is empty, finalSelect reports it as
        // NoAppInCandidateList.
        ClssEntryApi.Clss_DelCurCandApp_Entry();
        return finalSelect();
    }

    /**
     * Fresh ACType and TransactionPath holders are filled by the kernel chosen from
     * currentKernelType and then converted into this module's model types. The stored init and
     * update configs, TransParam, pre-processing indicators and final select data all come from
     * earlier calls in the sequence.
     */
    @Override
    public ProcessTransactionResult ctlsProcessTransaction()
            throws CtlsException.TransactionFailedCtlsException,
            CtlsException.UnknownKernelCtlsException,
            CtlsException.APIOrderErrorCtlsException,
            CtlsException.DataErrorCtlsException,
            CtlsException.ParameterErrorCtlsException,
            CtlsException.UseContactCtlsException,
            CtlsException.ReferDeviceCtlsException,
            CtlsException.ReselectAppCtlsException,
            CtlsException.ICCardCommandFailedCtlsException,
            CtlsException.TimeoutCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.NoDataCtlsException,
            CtlsException.TerminateTransactionCtlsException,
            CtlsException.OverflowCtlsException,
            CtlsException.CommandResponseErrorCtlsException,
            CtlsException.PathNotSupportedCtlsException {

        /**
         * common part for every kernel
         */
        ACType paxAcType = new ACType();
        TransactionPath paxPath = new TransactionPath();

        /**
         * check what kernel was used
         */
        switch (currentKernelType) {
            case 2: // PayPass
                // PayPass also receives preProcInfo and the whole final select ByteArray,
                // including its length.
                PayPass.processTransactionMC(this, ctlsInitConfig, ctlsUpdateConfig, transParam, preProcInfo, preProcInterInfo, finalSelectData, paxPath, paxAcType);
                break;
            case 3: // PayWave
                // PayWave receives only the raw data array of the final select response, not its
                // length field.
                PayWave.processTransactionVisa(this, ctlsInitConfig, ctlsUpdateConfig, paxPath, transParam, preProcInterInfo, finalSelectData.data, paxAcType);
                break;
            default:
                // Kernel types other than 2 and 3 stop here, before any holder is converted.
                throw new CtlsException.UnknownKernelCtlsException(EErrorCode.CTLS_UNKNOWN_KENREL.value(), "ctlsProcessTransaction");
        }

        ProcessTransactionResult response = new ProcessTransactionResult(
                jaldevan.pl.npf.ctls.models.TransactionPath.fromPaxTransactionPath(paxPath),
                jaldevan.pl.npf.ctls.models.ACType.fromPaxACTytpe(paxAcType));
        return response;
    }

    @Override
    public byte[] ctlsGetTlvData(long tag) throws CtlsException.OverflowCtlsException, CtlsException.ParameterErrorCtlsException, CtlsException.APIOrderErrorCtlsException, CtlsException.UnknownKernelCtlsException {
        /**
         * initialize the tag list needed to get the TLV data
         */
        byte[] pucTagList = Utils.longToBytes(tag);//unsigned long at EMV L2 interface
        byte ucTagListLen = (byte) pucTagList.length;
        // Largest data length requested from the PayPass kernel for the tag list.
        int unExpectDataLen = 200;
        ByteArray tlvData = new ByteArray();
        int res;

        switch (currentKernelType) {
            case 2: // PayPass
                res = ClssPassApi.Clss_GetTLVDataList_MC(pucTagList, ucTagListLen, unExpectDataLen, tlvData);
                EErrorCode errorMC = EErrorCode.fromValue(res);

                switch (errorMC) {
                    case CTLS_PARAM_ERR:
                        throw new CtlsException.ParameterErrorCtlsException(res, "ctlsGetTlvData");
                    case CTLS_OVERFLOW:
                        throw new CtlsException.OverflowCtlsException(res, "ctlsGetTlvData");
                    // For PayPass, a missing tag or absent data both give an empty array instead
                    // of an exception. Callers such as ctlsGetCvmResults test for length 0 to
                    // detect this.
                    case CTLS_NOT_FOUND:
                        return new byte[0];
                    case CTLS_NO_DATA:
                        return new byte[0];
                    default:
                }

                break;
            case 3: // PayWave
                res = ClssWaveApi.Clss_GetTLVData_Wave((short) tag, tlvData);
                EErrorCode errorWAVE = EErrorCode.fromValue(res);

                switch (errorWAVE) {
                    case CTLS_PARAM_ERR:
                        throw new CtlsException.ParameterErrorCtlsException(res, "ctlsGetTlvData");
                    // For PayWave only CTLS_NO_DATA yields the empty array. CTLS_API_ORDER_ERR
                    // throws, and other codes fall through to the copy.
                    case CTLS_NO_DATA:
                        return new byte[0];
                    case CTLS_API_ORDER_ERR:
                        throw new CtlsException.APIOrderErrorCtlsException(res, "ctlsGetTlvData");
                    default:

                }
                break;
            default:
                throw new CtlsException.UnknownKernelCtlsException(EErrorCode.CTLS_UNKNOWN_KENREL.value(), "ctlsGetTlvData");
        }
        // The buffer is trimmed to the length the kernel reported.
        return Arrays.copyOfRange(tlvData.data, 0, tlvData.length);
    }

    /**
     * Builds three CVM result bytes: byte 0 holds the method and byte 2 the result code. PayWave
     * maps the kernel CVM type directly and returns at once. PayPass, and a PayWave CVM byte that
     * is not a known type or a decline, continue to the outcome parameter path below.
     */
    @Override
    public byte[] ctlsGetCvmResults() throws CtlsException.UnknownKernelCtlsException, CtlsException.OverflowCtlsException, CtlsException.ParameterErrorCtlsException, CtlsException.APIOrderErrorCtlsException, CtlsException.NotFoundCtlsException, CtlsException.NoDataCtlsException, CtlsException.DeclineCtlsException {

        ByteArray pucCvmResult = new ByteArray(3);

        switch (currentKernelType) {
            case 2: // PayPass
                break;
            case 3: // PayWave
                byte cvmType = ClssWaveApi.Clss_GetCvmType_Wave();
                // A CVM byte that CVMType does not know is read again as an error code. Only a
                // decline throws; anything else falls out of the switch and takes the outcome
                // parameter path.
                try {
                    CVMType type = CVMType.fromValue(cvmType);
                    switch (type) {
                        case RD_CVM_SIG:
                            pucCvmResult.data[0] = CVMR.CVMR_SIGNATURE.value();
                            break;
                        case RD_CVM_ONLINE_PIN:
                            pucCvmResult.data[0] = CVMR.CVMR_ONLINE_PIN.value();
                            break;
                        case RD_CVM_CONSUMER_DEVICE:
                            // A consumer device CVM is reported as plain PIN with a success
                            // result. The same mapping is used for the PayPass confirmation code
                            // outcome below.
                            pucCvmResult.data[0] = CVMR.CVMR_PLAIN_PIN.value();
                            pucCvmResult.data[2] = CVMR.CVMR_SUCCESS.value();
                            break;
                        default:
                            pucCvmResult.data[0] = CVMR.CVMR_NO_CVM.value();
                            pucCvmResult.data[2] = CVMR.CVMR_SUCCESS.value();
                    }
                    return pucCvmResult.data;
                } catch (IllegalArgumentException e) {
                    EErrorCode errorWave = EErrorCode.fromValue(cvmType);
                    switch (errorWave) {
                        case CTLS_DECLINE:
                            throw new CtlsException.DeclineCtlsException(EErrorCode.CTLS_DECLINE.value(), "ctlsGetCvmResults");
                        default:

                    }
                }
                break;
            default:
                throw new CtlsException.UnknownKernelCtlsException(EErrorCode.CTLS_UNKNOWN_KENREL.value(), "ctlsGetCvmResults");
        }

        // The nine-byte buffer is replaced at once by the TLV lookup, so only its data field
        // matters.
        ByteArray sb = new ByteArray(9);
        try {
            // outcome parameter set
            sb.data = ctlsGetTlvData(0xDF8129L);
            // An empty lookup result is turned into an exception so the catch below switches to
            // the CVM Results tag.
            if (sb.data.length == 0) {
                throw new CtlsException.NoDataCtlsException(0, "ctlsGetCvmResults");
            }

            // Only the high nibble of byte 3 of the outcome parameter set selects the case. For
            // example, 0x21 there is reduced to 0x20 before lookup.
            TLV tlv = TLV.fromValue((byte) (sb.data[3] & (byte) 0xF0));

            switch (tlv) {
                case OC_ONLINE_PIN:
                    pucCvmResult.data[0] = CVMR.CVMR_ONLINE_PIN.value();
                    break;
                case OC_OBTAIN_SIGNATURE:
                    pucCvmResult.data[0] = CVMR.CVMR_SIGNATURE.value();
                    break;
                case OC_CONFIRM_CODE_VER:
                    pucCvmResult.data[0] = CVMR.CVMR_PLAIN_PIN.value();
                    pucCvmResult.data[2] = CVMR.CVMR_SUCCESS.value();
                    break;
                default:
                    pucCvmResult.data[0] = CVMR.CVMR_NO_CVM.value();
                    pucCvmResult.data[2] = CVMR.CVMR_SUCCESS.value();
            }
        } catch (CtlsException e) {
            // fall back to the CVM results tag
            pucCvmResult.data = ctlsGetTlvData(0x9F34L);
        }

        return pucCvmResult.data;
    }

    @Override
    public byte[] ctlsGetTrack2()
            throws CtlsException.ParameterErrorCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.NoDataCtlsException,
            CtlsException.APIOrderErrorCtlsException,
            CtlsException.UnknownKernelCtlsException,
            CtlsException.OverflowCtlsException {

        // Reads the Track 2 Equivalent Data tag through the current kernel, so the empty-array and
        // exception rules of ctlsGetTlvData apply.
        return ctlsGetTlvData(0x9F6BL);
    }

    @Override
    public byte[] ctlsGetOfflineBalance()
            throws CtlsException.UnknownKernelCtlsException,
            CtlsException.OverflowCtlsException,
            CtlsException.ParameterErrorCtlsException,
            CtlsException.APIOrderErrorCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.NoDataCtlsException {
        // Each kernel keeps the offline balance under its own tag, so the tag is chosen from the
        // current kernel type before the TLV lookup.
        switch (currentKernelType) {
            case 2: // PayPass
                return ctlsGetTlvData(0xDF8105L);
            case 3: // PayWave
                return ctlsGetTlvData(0x9F5DL);
            default:
                throw new CtlsException.UnknownKernelCtlsException(EErrorCode.CTLS_UNKNOWN_KENREL.value(), "ctlsGetOfflineBalance");
        }
    }

    @Override
    public void ctlsErrorSignal() throws CtlsException {
        // Two 200 ms beeps separated by a 200 ms sleep. Any exception, including an interrupted
        // sleep, becomes a generic CTLS_FAILED exception.
        try {
            Npf.pal.beep(EBeepMode.FREQUENCE_LEVEL_6, 200);
            Thread.sleep(200);
            Npf.pal.beep(EBeepMode.FREQUENCE_LEVEL_6, 200);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CtlsException(EErrorCode.CTLS_FAILED.value(), "ctlsErrorSignal", "Can't play errorsignal.");
        }
    }

    @Override
    public byte[] ctlsGetWaveAid()
            throws CtlsException.APIOrderErrorCtlsException,
            CtlsException.ParameterErrorCtlsException,
            CtlsException.NotFoundCtlsException,
            CtlsException.NoDataCtlsException,
            CtlsException.UnknownKernelCtlsException,
            CtlsException.OverflowCtlsException {

        // Reads the AID tag value from the current kernel.
        return ctlsGetTlvData(0x9F06L);
    }

    @Override
    public void ctlsRemoveCardSignal() throws CtlsException {
        // Sleeps of 125, 125 and 750 ms hold the calling thread for at least one second while
        // masks 12, 14 and 15 light in turn. The LEDs are then cleared, and any failure becomes
        // CTLS_FAILED.
        try {
            Npf.pal.beep(EBeepMode.FREQUENCE_LEVEL_6, 500);
            ctlsDisplayLed((byte) 12);
            Thread.sleep(125);
            ctlsDisplayLed((byte) 14);
            Thread.sleep(125);
            ctlsDisplayLed((byte) 15);
            Thread.sleep(750);
            ctlsClearLeds();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CtlsException(EErrorCode.CTLS_FAILED.value(), "ctlsRemoveCardSignal", "Can't play card removing signal.");
        }
    }

    @Override
    public void ctlsClearLeds() throws CtlsException {
        // A zero mask turns off every LED on the internal reader.
        byte clr = 0;
        EPiccType e = PICC_TYPE;
        try {
            iDal.getPicc(e).setLed(clr);
        } catch (PiccDevException ex) {
            ex.printStackTrace();
            throw new CtlsException(EErrorCode.CTLS_FAILED.value(), "ctlsClearLeds", "Can't clear leds.");
        }
    }

    /**
     * LED-independent limit flag values written into each combination entry: 1 means the limit is
     * present and checked, 0 means it is off.
     */
    private static byte CTLS_LIMIT_DEACTIVATED = 0;
    private static byte CTLS_LIMIT_ACTIVE_AND_EXISTS = 1;
    /**
     * Number of candidate slots allocated by ctlsGetCandidateList.
     */
    private static final int CLSS_MAX_COMBINATION_NUM = 32;
    private static final EPiccType PICC_TYPE = EPiccType.INTERNAL;

    /**
     * Masks are cut to their low four bits; for example, 0x1F lights the same LEDs as 0x0F.
     */
    @Override
    public void ctlsDisplayLed(byte ledMask) throws CtlsException {

        try {
            // Each call adds the next lower bit of the mask, highest first. For example, mask 12
            // sends 8, 12, 12, 12.
            iDal.getPicc(PICC_TYPE).setLed((byte) (ledMask & 8));
            iDal.getPicc(PICC_TYPE).setLed((byte) (ledMask & 12));
            iDal.getPicc(PICC_TYPE).setLed((byte) (ledMask & 14));
            iDal.getPicc(PICC_TYPE).setLed((byte) (ledMask & 15));
        } catch (PiccDevException e) {
            e.printStackTrace();
            throw new CtlsException(EErrorCode.CTLS_FAILED.value(), "ctlsDisplayLed", "Can't display led.");
        }
    }

    @Override
    public CtlsVersionResponse ctlsGetVersion() throws CtlsException.ParameterErrorCtlsException {
        // Both version buffers are filled by the kernels and then trimmed to their reported
        // lengths.
        ByteArray outMCVersionBA, outVISAVersionBA;
        outMCVersionBA = new ByteArray();
        outVISAVersionBA = new ByteArray();

        // The PayWave version is read first, but the response constructor takes the PayPass string
        // first and the PayWave string second.
        int res = ClssWaveApi.Clss_ReadVerInfo_Wave(outVISAVersionBA);
        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "ctlsGetVersion");
            default:
        }

        res = ClssPassApi.Clss_ReadVerInfo_MC(outMCVersionBA);
        error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "ctlsGetVersion");
            default:
        }

        byte[] outMCVersion = Arrays.copyOfRange(outMCVersionBA.data, 0, outMCVersionBA.length);
        byte[] outVISAVersion = Arrays.copyOfRange(outVISAVersionBA.data, 0, outVISAVersionBA.length);

        // Both version byte arrays are turned into text with Utils.bcd2Str.
        CtlsVersionResponse response = new CtlsVersionResponse(Utils.bcd2Str(outMCVersion), Utils.bcd2Str(outVISAVersion));

        return response;
    }

    /**
     * Builds a three-byte extend function setting with only the third byte set to 1; the first two
     * stay 0 from Java array initialisation. The raw result goes to ctlsInit for checking.
     */
    private int CtlsSetExtendFunction() {
        int res;
        byte[] paucExFunc = new byte[3];

        paucExFunc[2] = 1;
        res = ClssEntryApi.Clss_SetExtendFunction_Entry(paucExFunc);
        return res;
    }

    @Override
    public List<CtlsCandidateEntry> ctlsGetCandidateList() throws CtlsException {
        int numberOfEntries;
        List<CtlsCandidateEntry> ctlsCandidateEntries = new ArrayList<>();
        Clss_CandListEx[] clss_candList = new Clss_CandListEx[CLSS_MAX_COMBINATION_NUM];

        for (int i = 0; i < CLSS_MAX_COMBINATION_NUM; i++) {
            clss_candList[i] = new Clss_CandListEx();
        }

        // The entry point returns the number of filled slots, or a negative error code.
        numberOfEntries = ClssEntryApi.Clss_GetCandListEx_Entry(clss_candList);

        // Only CTLS_PARAM_ERR throws. Any other negative code returns an empty list, because the
        // copy loop then runs zero times.
        if (0 > numberOfEntries) {
            EErrorCode error = EErrorCode.fromValue(numberOfEntries);
            switch (error) {
                case CTLS_PARAM_ERR:
                    throw new CtlsException.ParameterErrorCtlsException(numberOfEntries, "ctlsGetCandidateList");
            }
        }

        for (int i = 0; i < numberOfEntries; i++) {
            ctlsCandidateEntries.add(new CtlsCandidateEntry(clss_candList[i]));
        }

        return ctlsCandidateEntries;
    }

    @Override
    public void ctlsSetCandidateList(List<CtlsCandidateEntry> candidateList) throws CtlsException {
        // The array is sized to the list exactly, so an empty list sends a zero-length array with
        // count 0.
        Clss_CandListEx[] clss_candList = new Clss_CandListEx[candidateList.size()];

        for (int i = 0; i < candidateList.size(); i++) {
            clss_candList[i] = candidateList.get(i).toClssCandList();
        }

        // Each entry is converted with toClssCandList, and the list order is kept as the candidate
        // order given to the entry point. Only CTLS_PARAM_ERR is reported.
        int res = ClssEntryApi.Clss_SetCandListEx_Entry(clss_candList, clss_candList.length);

        EErrorCode error = EErrorCode.fromValue(res);
        switch (error) {
            case CTLS_PARAM_ERR:
                throw new CtlsException.ParameterErrorCtlsException(res, "ctlsSetCandidateList");
            default:
        }
    }
}
