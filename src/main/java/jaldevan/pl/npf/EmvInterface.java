/*
 * Declares the operations reachable through Npf.emv, from library setup, parameters and TLV access
 * through application selection, card reading and authentication to completing a transaction. The
 * two callback setters are the only methods without a throws clause, and every other method
 * declares EmvException.
 */
package jaldevan.pl.npf;

import java.util.List;

import jaldevan.pl.npf.emv.exceptions.EmvException;
import jaldevan.pl.npf.emv.interfaces.ApplicationSelectionCallback;
import jaldevan.pl.npf.emv.interfaces.PinCallback;
import jaldevan.pl.npf.emv.interfaces.UnknownTLVDataCallback;
import jaldevan.pl.npf.emv.models.CompleteTransactionResult;
import jaldevan.pl.npf.emv.models.EmvApp;
import jaldevan.pl.npf.emv.models.EmvInitConfig;
import jaldevan.pl.npf.emv.models.EmvParams;
import jaldevan.pl.npf.emv.models.EmvUpdateConfig;
import jaldevan.pl.npf.emv.models.StartTransactionResult;
import jaldevan.pl.npf.emv.models.TerminalAIDData;

public interface EmvInterface {
    void setPinCallback(PinCallback pinCallback);
    void setUnknownTLVDataCallback(UnknownTLVDataCallback unknownTLVDataCallback);
    String emvGetLibVersion() throws EmvException;
    void emvInit(EmvInitConfig config) throws EmvException;
    void emvUpdateConfig(EmvUpdateConfig config) throws EmvException;
    void emvSetParams(EmvParams params) throws EmvException;
    EmvParams emvGetParams() throws EmvException;
    /**
     * Tags are passed as a signed Java short, so two-byte tags at or above 0x8000 arrive as
     * negative values; for example 0x8001 is -32767.
     */
    void emvSetTlvData(short tag, byte[] value) throws EmvException;
    byte[] emvGetTlvData(short tag) throws EmvException;
    void emvSetTerminalListOfAIDs(List<TerminalAIDData> terminalAIDs) throws EmvException;
    StartTransactionResult emvStartTransaction(long amount, long otherAmount) throws EmvException;
    /**
     * Returns the applications as a list. The callback variant below takes the same startDate but
     * returns nothing, and emvSelectApplication takes an int index.
     */
    List<EmvApp> emvApplicationSelection(long startDate) throws EmvException;
    void emvApplicationSelectionWithCallback(long startDate, ApplicationSelectionCallback appSelectedCallback) throws EmvException;
    void emvSelectApplication(int appIdx) throws EmvException;
    void emvReadApplicationData() throws EmvException;
    void emvCardDataAuthentication() throws EmvException;
    CompleteTransactionResult emvCompleteTransaction(int option, byte[] sScript) throws EmvException;
    EmvApp emvGetSelectedApplication() throws EmvException;
    void emvModSelectedApplication(EmvApp emvApp) throws EmvException;

}
