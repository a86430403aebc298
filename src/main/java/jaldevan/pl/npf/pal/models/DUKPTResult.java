package jaldevan.pl.npf.pal.models;

/**
 * A DUKPT operation's result (PIN block, MAC or data) with the KSN it was made under.
 */
public class DUKPTResult {
    private final byte[] ksn;
    private final byte[] result;

    public DUKPTResult(com.pax.dal.entity.DUKPTResult paxResult) {
        this.ksn = paxResult.getKsn();
        this.result = paxResult.getResult();
    }

    public byte[] getKsn() {
        return ksn;
    }

    public byte[] getResult() {
        return result;
    }
}
