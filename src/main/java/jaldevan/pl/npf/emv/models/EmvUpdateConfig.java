/*
 * Groups arrays of CA public keys, terminal AID entries and EMV application records for an EMV
 * update. It only stores the arrays and hands back the same references it was given, with no
 * checks and no copies.
 */
package jaldevan.pl.npf.emv.models;

public class EmvUpdateConfig {
    private CaPublicKey[] caPublicKeys;
    private TerminalAIDData[] terminalAIDData;
    private EmvApp[] emvApp;

    public CaPublicKey[] getCaPublicKeys() {
        return caPublicKeys;
    }

    public void setCaPublicKeys(CaPublicKey[] caPublicKeys) {
        this.caPublicKeys = caPublicKeys;
    }

    public TerminalAIDData[] getTerminalAIDData() {
        return terminalAIDData;
    }

    public void setTerminalAIDData(TerminalAIDData[] terminalAIDData) {
        this.terminalAIDData = terminalAIDData;
    }

    public EmvApp[] getEmvApp() {
        return emvApp;
    }

    public void setEmvApp(EmvApp[] emvApp) {
        this.emvApp = emvApp;
    }
}
