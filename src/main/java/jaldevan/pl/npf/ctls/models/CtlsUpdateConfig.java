/*
 * Groups terminal capabilities and application data into one contactless update. Both are required
 * Simple XML child elements, so a document missing either one fails to deserialize.
 */
package jaldevan.pl.npf.ctls.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CtlsUpdateConfig {
    public CtlsTerminalCapabilities getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(CtlsTerminalCapabilities terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    @Element
    private CtlsTerminalCapabilities terminalCapabilities;

    @Element
    private CtlsAppData ctlsAppData;

    public CtlsAppData getCtlsAppData() {
        return ctlsAppData;
    }

    public void setCtlsAppData(CtlsAppData ctlsAppData) {
        this.ctlsAppData = ctlsAppData;
    }
}
