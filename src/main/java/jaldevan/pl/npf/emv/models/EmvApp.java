/*
 * Models one terminal-supported EMV application as a bean that Simple XML can read and write, and
 * that converts to and from the jemv EMV_APPLIST structure. The EMV_APPLIST constructor splits the
 * packed priority byte into a confirmation flag and a 4-bit priority and wraps single-byte
 * percentages in arrays; toEmvAppList packs them back. fillEmvAppWithAnother overwrites this
 * entry's parameters from another entry but keeps its own AID and confirmation flag. Byte arrays
 * move between objects by reference, so two instances, or an instance and its EMV_APPLIST, can
 * share the same arrays.
 */
package jaldevan.pl.npf.emv.models;

import com.pax.jemv.clcommon.EMV_APPLIST;

import jaldevan.pl.npf.utils.ByteArrayConverter;
import jaldevan.pl.npf.utils.Utils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

public class EmvApp {
    /**
     * Every array field is optional in XML: a missing element keeps the empty array set by the
     * no-argument constructor.
     */
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] aid;

    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] targetPer; //Indicator required for random transaction selection
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] maxTargetPer; //Indicator required for random transaction selection
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] tacDenial; //Denial of a transaction
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] tacOnline; //Online transaction
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] tacDefault; //Default action
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] acquierId;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] dDol;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] tDol;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] riskManData;
    @Element(required = false)
    @Convert(ByteArrayConverter.class)
    private byte[] version;
    /**
     * Not set by the no-argument constructor, so it stays null until it is set or read from XML;
     * toEmvAppList calls getBytes on it and needs it non-null.
     */
    @Element(required = false)
    private String appName;
    /*false=Application may be selected automatically, true=Wait for confirmation from the cardholder*/
    private boolean confirmationRequired;
    /**
     * Holds only the low four bits of the EMV_APPLIST priority byte; the 0x80 bit lives in the
     * unannotated confirmationRequired field above, and because Simple XML maps only annotated
     * fields, that flag is never read from or written to XML.
     */
    @Element(required = false)
    private byte priority; //application priority indication
    @Element(required = false)
    private boolean floorLimitCheck; //Indicator required for floor limit checking
    @Element(required = false)
    private boolean randTransSel; //Indicator required for random transaction selection
    @Element(required = false)
    private boolean velocityCheck; //Indicator required for transaction frequency control
    @Element(required = false)
    private long floorLimit; //Terminal floor limit
    @Element(required = false)
    private long threshold; //Threshold for random transaction selection

    /**
     * Starts every array empty rather than null; targetPer and maxTargetPer then have no element,
     * so their getters, the single-byte setters and toEmvAppList throw
     * ArrayIndexOutOfBoundsException until the byte[] setters supply at least one element.
     */
    public EmvApp() {
        this.aid = new byte[0];
        this.targetPer = new byte[0];
        this.maxTargetPer = new byte[0];
        this.tacDenial = new byte[0];
        this.tacOnline = new byte[0];
        this.tacDefault = new byte[0];
        this.acquierId = new byte[0];
        this.dDol = new byte[0];
        this.tDol = new byte[0];
        this.riskManData = new byte[0];
        this.version = new byte[0];
    }

    /**
     * Starts from the same empty arrays, then overwrites every field from applist; appName is
     * decoded with the platform default charset after Utils.trim, and the arrays from applist are
     * stored rather than copied, so later changes to them show through here.
     */
    public EmvApp(EMV_APPLIST applist) {
        this.aid = new byte[0];
        this.targetPer = new byte[0];
        this.maxTargetPer = new byte[0];
        this.tacDenial = new byte[0];
        this.tacOnline = new byte[0];
        this.tacDefault = new byte[0];
        this.acquierId = new byte[0];
        this.dDol = new byte[0];
        this.tDol = new byte[0];
        this.riskManData = new byte[0];
        this.version = new byte[0];
        // Extract the app name (cast to a String)
        this.appName = new String(Utils.trim(applist.appName));
        // Extract the AID
        this.aid = applist.aid;
        // Extract the priority and confirmation flag
        this.confirmationRequired = (applist.priority & 0x80) != 0; // Check if '1' (true) or '0' (false)
        // Bit 0x80 becomes confirmationRequired and the low four bits become the priority, e.g.
        // 0x85 gives true and 5; bits 0x70 are dropped, so 0xF5 comes back from toEmvAppList as
        // 0x85.
        this.priority = (byte) (applist.priority & 0x0F);           // Extract the priority by masking
        // Extract the target percent
        this.targetPer = new byte[1];
        // Single bytes are wrapped in new one-element arrays, which gives the single-byte getters
        // and setters an element to work on.
        this.targetPer[0] = applist.targetPer;
        // Extract the maximum target percent
        this.maxTargetPer = new byte[1];
        this.maxTargetPer[0] = applist.maxTargetPer;
        // Extract boolean flags
        this.floorLimitCheck = applist.floorLimitCheck != 0;
        this.randTransSel = applist.randTransSel != 0;
        this.velocityCheck = applist.velocityCheck != 0;
        // Extract long values
        this.floorLimit = applist.floorLimit;
        this.threshold = applist.threshold;
        // Extract TACs and other byte arrays
        this.tacDenial = applist.tacDenial;
        this.tacOnline = applist.tacOnline;
        this.tacDefault = applist.tacDefault;
        this.acquierId = applist.acquierId;
        this.dDol = applist.dDOL;
        this.tDol = applist.tDOL;
        this.version = applist.version;
        // Extract risk management data
        this.riskManData = applist.riskManData;
    }

    public EMV_APPLIST toEmvAppList() {
        EMV_APPLIST emvApp = new EMV_APPLIST();
        // getBytes uses the platform default charset, matching the decoding in the EMV_APPLIST
        // constructor, and throws NullPointerException if appName was never set.
        emvApp.appName = appName.getBytes();
        emvApp.aid = aid;
        // Writes the priority together with the 0x80 confirmation bit when confirmationRequired
        // is set, so reading the result back gives the same flag; e.g. 0x85 in gives 0x85 out.
        emvApp.priority = (byte) (priority | (confirmationRequired ? 0x80 : 0));
        // Reads the first element only, so an empty array left by the no-argument constructor
        // throws here.
        emvApp.targetPer = targetPer[0];
        emvApp.maxTargetPer = maxTargetPer[0];
        // Booleans go out as 1 or 0.
        emvApp.floorLimitCheck = (byte) (floorLimitCheck ? 1 : 0);
        emvApp.randTransSel = (byte) (randTransSel ? 1 : 0);
        emvApp.velocityCheck = (byte) (velocityCheck ? 1 : 0);
        emvApp.floorLimit = floorLimit;
        emvApp.threshold = threshold;
        // These arrays are handed over by reference, so the returned EMV_APPLIST and this object
        // share them.
        emvApp.tacDenial = tacDenial;
        emvApp.tacOnline = tacOnline;
        emvApp.tacDefault = tacDefault;
        emvApp.acquierId = acquierId;
        emvApp.dDOL = dDol;
        emvApp.tDOL = tDol;
        emvApp.version = version;
        emvApp.riskManData = riskManData;
        return emvApp;
    }

    /**
     * Copies every parameter except aid and confirmationRequired, which keep this entry's values.
     * targetPer and maxTargetPer get fresh one-byte arrays, while the other arrays become shared
     * with emvApp. emvApp needs non-empty targetPer and maxTargetPer, because their getters read
     * element 0.
     */
    public void fillEmvAppWithAnother(EmvApp emvApp){
        appName = emvApp.getAppName();
        priority = emvApp.getPriority();
        targetPer = new byte[]{emvApp.getTargetPer()};
        maxTargetPer = new byte[]{emvApp.getMaxTargetPer()};
        floorLimitCheck = emvApp.isFloorLimitCheck();
        randTransSel = emvApp.isRandTransSel();
        velocityCheck = emvApp.isVelocityCheck();
        floorLimit = emvApp.getFloorLimit();
        threshold = emvApp.getThreshold();
        tacDenial = emvApp.getTacDenial();
        tacOnline = emvApp.getTacOnline();
        tacDefault = emvApp.getTacDefault();
        acquierId = emvApp.getAcquierId();
        dDol = emvApp.getdDol();
        tDol = emvApp.gettDol();
        version = emvApp.getVersion();
        riskManData = emvApp.getRiskManData();
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getTargetPer() {
        // Reads element 0, so it throws on an empty array.
        return targetPer[0];
    }

    public void setTargetPer(byte targetPer) {
        // Writes into the current array instead of replacing it; after setTargetPer(byte[]) that
        // array belongs to the caller, so the caller sees the change.
        this.targetPer[0] = targetPer;
    }

    public byte getMaxTargetPer() {
        return maxTargetPer[0];
    }

    public void setMaxTargetPer(byte maxTargetPer) {
        this.maxTargetPer[0] = maxTargetPer;
    }

    public boolean isFloorLimitCheck() {
        return floorLimitCheck;
    }

    public void setFloorLimitCheck(boolean floorLimitCheck) {
        this.floorLimitCheck = floorLimitCheck;
    }

    public boolean isRandTransSel() {
        return randTransSel;
    }

    public void setRandTransSel(boolean randTransSel) {
        this.randTransSel = randTransSel;
    }

    public boolean isVelocityCheck() {
        return velocityCheck;
    }

    public void setVelocityCheck(boolean velocityCheck) {
        this.velocityCheck = velocityCheck;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public byte[] getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }

    public byte[] getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(byte[] tacOnline) {
        this.tacOnline = tacOnline;
    }

    public byte[] getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }

    public byte[] getAcquierId() {
        return acquierId;
    }

    public void setAcquierId(byte[] acquierId) {
        this.acquierId = acquierId;
    }

    public byte[] getdDol() {
        return dDol;
    }

    public void setdDol(byte[] dDol) {
        this.dDol = dDol;
    }

    public byte[] gettDol() {
        return tDol;
    }

    public void settDol(byte[] tDol) {
        this.tDol = tDol;
    }

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte[] getRiskManData() {
        return riskManData;
    }

    public void setRiskManData(byte[] riskManData) {
        this.riskManData = riskManData;
    }

    public void setTargetPer(byte[] targetPer) {
        // Stores the caller's array as-is; it needs at least one element, since the single-byte
        // accessors and toEmvAppList use element 0.
        this.targetPer = targetPer;
    }

    public void setMaxTargetPer(byte[] maxTargetPer) {
        this.maxTargetPer = maxTargetPer;
    }

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        // The flag ends up as bit 0x80 of the priority byte produced by toEmvAppList.
        this.confirmationRequired = confirmationRequired;
    }
}
