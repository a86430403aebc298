/*
 * Implements ApplicationSelectionCallback by ignoring the try counter and candidates and always
 * returning 0.
 */
package jaldevan.pl.npf.emv.models;

import jaldevan.pl.npf.emv.interfaces.ApplicationSelectionCallback;

public class ApplicationSelectionCallbackImplementation implements ApplicationSelectionCallback {

    @Override
    public int callback(int tryCounter, EmvApp[] emvAIDS) {
        return 0;
    }
}
