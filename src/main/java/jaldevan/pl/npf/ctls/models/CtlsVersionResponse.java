/*
 * Immutable holder for the two strings outMcVersion and outVisaVersion, fixed in the constructor
 * and readable only through getters.
 */
package jaldevan.pl.npf.ctls.models;

public class CtlsVersionResponse {
    private final String outMcVersion;
    private final String outVisaVersion;

    public CtlsVersionResponse(String outMcVersion, String outVisaVersion){
        this.outMcVersion = outMcVersion;
        this.outVisaVersion = outVisaVersion;
    }

    public String getOutMcVersion() {
        return outMcVersion;
    }

    public String getOutVisaVersion() {
        return outVisaVersion;
    }
}
