/*
 * Holds EMV start-up settings that the Simple XML framework maps from XML: the PIN length options,
 * the PIN timeout, an optional list of CA public keys, the EMV parameter block and an optional
 * random-keypad flag. Apart from the accessors, only isConfigurationCorrect does any work, by
 * checking that no terminal key index is shared by more than seven CA public keys.
 */
package jaldevan.pl.npf.emv.models;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class EmvInitConfig {
    private static final String TAG = "EmvInitConfig";

    @Element
    private String possiblePinLengths;

    @Element
    private int pinTimeout;

    /**
     * Optional element: when it is absent the list stays null, and isConfigurationCorrect accepts
     * that.
     */
    @ElementList(type = CaPublicKey.class, required = false)
    private List<CaPublicKey> caPublicKeys;

    @Element
    private EmvParams emvParams;

    /**
     * Optional element: if it is missing, the field keeps Java's default of false.
     */
    @Element(required = false)
    private boolean displayRandomKeyboardForPin;

    public void setPossiblePinLengths(String possiblePinLengths) {
        this.possiblePinLengths = possiblePinLengths;
    }


    public void setPinTimeout(int pinTimeout) {
        this.pinTimeout = pinTimeout;
    }


    public List<CaPublicKey> getCaPublicKeys() {
        return caPublicKeys;
    }

    public void setCaPublicKeys(List<CaPublicKey> caPublicKeys) {
        this.caPublicKeys = caPublicKeys;
    }


    public String getPossiblePinLengths() {
        return possiblePinLengths;
    }

    public int getPinTimeout() {
        return pinTimeout;
    }

    public EmvParams getEmvParams() {
        return emvParams;
    }

    public void setEmvParams(EmvParams emvParams) {
        this.emvParams = emvParams;
    }

    /**
     * Returns the same flag as isDisplayRandomKeyboardForPin; either getter may be used.
     */
    public boolean getDisplayRandomKeyboardForPin() {
        return displayRandomKeyboardForPin;
    }

    public boolean isDisplayRandomKeyboardForPin() {
        return displayRandomKeyboardForPin;
    }

    public void setDisplayRandomKeyboardForPin(boolean displayRandomKeyboardForPin) {
        this.displayRandomKeyboardForPin = displayRandomKeyboardForPin;
    }



    /**
     * Counts keys per terminal key index in a map. The first key with a given index stores 1 and
     * each later one adds 1. The method fails as soon as a count goes past 7, so seven keys
     * sharing one index pass and an eighth returns false straight away, without looking at the
     * keys after it.
     */
    public boolean isConfigurationCorrect() {
        Map<Byte, Integer> numberOfCapkForIndex = new HashMap<>();
        // A missing key list counts as a correct configuration.
        if (caPublicKeys == null) {
            return true;
        }
        for (CaPublicKey item : caPublicKeys) {
            Byte index = new Byte(item.getKeyIndexTerminal());

            if (numberOfCapkForIndex.containsKey(index)) {
                numberOfCapkForIndex.put(index, numberOfCapkForIndex.get(index) + 1);

                if (numberOfCapkForIndex.get(index) > 7) {
                    Log.e(TAG, "Number of capk for given index exceeded max number of capk (7)");
                    return false;
                }
            } else {
                numberOfCapkForIndex.put(index, 1);
            }
        }

        return true;
    }
}
