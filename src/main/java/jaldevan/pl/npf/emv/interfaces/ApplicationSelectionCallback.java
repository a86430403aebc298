package jaldevan.pl.npf.emv.interfaces;

import jaldevan.pl.npf.emv.models.EmvApp;

/**
 * Implementations choose among emvApps; tryCounter reports how many attempts have been made.
 */
public interface ApplicationSelectionCallback {
    /**
     * <p>Selects an application based on the provided `tryCounter` and a list of available EMV applications.</p>
     *
     * @param tryCounter Counter for the number of attempts to select an application.
     * @param emvApps    An array of candidate EMV applications.
     * @return The result of the application selection.
     */
    int callback(int tryCounter, EmvApp[] emvApps);
}
