/*
 * Declares the operations reachable through Npf.ctls, grouped by name into setup and
 * configuration, application selection, transaction processing, data readers and LED or signal
 * calls. Every method declares the checked CtlsException, so each call site must catch or
 * propagate it.
 */
package jaldevan.pl.npf;

import java.util.List;

import jaldevan.pl.npf.ctls.exceptions.CtlsException;
import jaldevan.pl.npf.ctls.models.AppSelectionResult;
import jaldevan.pl.npf.ctls.models.CtlsCandidateEntry;
import jaldevan.pl.npf.ctls.models.CtlsCombinationList;
import jaldevan.pl.npf.ctls.models.CtlsInitConfig;
import jaldevan.pl.npf.ctls.models.CtlsUpdateConfig;
import jaldevan.pl.npf.ctls.models.CtlsVersionResponse;
import jaldevan.pl.npf.ctls.models.ProcessTransactionResult;

public interface CtlsInterface {
    void ctlsInit(CtlsInitConfig initConfig) throws CtlsException;
    CtlsVersionResponse ctlsGetVersion() throws CtlsException;
    void ctlsUpdateConfig(CtlsUpdateConfig config) throws CtlsException;
    /**
     * Both amounts and the limit are long values and both codes are Strings. combinationLists is
     * an array, so a caller may pass an empty array or null, and the implementation decides what
     * each means.
     */
    void ctlsUpdatePreProcInfo(long amount, long amountOther, long transLimit,
                               byte trsnType, String tmCountryCode, String tmCurrencyCode,
                               CtlsCombinationList[] combinationLists) throws CtlsException;
    AppSelectionResult ctlsSelectApp() throws CtlsException;
    AppSelectionResult ctlsReselectApp() throws CtlsException;
    byte[] ctlsGetFinalSelectData() throws CtlsException;
    AppSelectionResult ctlsAppSelection() throws CtlsException;
    void ctlsSetCurrentKernelType(byte kernelType) throws CtlsException;
    void ctlsSetCandidateList(List<CtlsCandidateEntry> candidateEntryList) throws CtlsException;
    List<CtlsCandidateEntry> ctlsGetCandidateList() throws CtlsException;
    void ctlsPerformPpse() throws CtlsException;
    byte[] ctlsGetCvmResults() throws CtlsException;
    ProcessTransactionResult ctlsProcessTransaction() throws CtlsException;
    byte ctlsGetCurrentKernelId() throws CtlsException;
    byte[] ctlsGetWaveAid() throws CtlsException;
    byte[] ctlsGetTrack2() throws CtlsException;
    byte[] ctlsGetOfflineBalance() throws CtlsException;
    /**
     * Unlike EmvInterface.emvGetTlvData, which takes a short tag, this takes a long, so values
     * wider than sixteen bits can be passed.
     */
    byte[] ctlsGetTlvData(long number) throws CtlsException;
    /**
     * The selection is packed into one byte, giving eight bits to combine per call.
     */
    void ctlsDisplayLed(byte byMask) throws CtlsException;
    void ctlsClearLeds() throws CtlsException;
    void ctlsErrorSignal() throws CtlsException;
    void ctlsRemoveCardSignal() throws CtlsException;
    /**
     * Even turning a return code into text declares CtlsException, so formatting an error message
     * needs its own handler.
     */
    String ctlsErrorCodeToString(int dwReturn) throws CtlsException;
}
