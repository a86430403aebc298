package jaldevan.pl.npf.ctls.models;

/**
 * The outcome of a contactless final selection: the selected AID and the kernel id it runs on.
 */
public class AppSelectionResult {
    private byte[] selectedAid;
    private byte[] kernelId;

    public AppSelectionResult() {
    }

    public byte[] getSelectedAid() {
        return selectedAid;
    }

    public void setSelectedAid(byte[] selectedAid) {
        this.selectedAid = selectedAid;
    }

    public byte[] getKernelId() {
        return kernelId;
    }

    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }
}
