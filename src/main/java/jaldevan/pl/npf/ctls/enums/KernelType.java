/*
 * Pairs each kernel with an id byte and a type byte, and finds a constant by either one through a
 * linear scan of values(), throwing IllegalArgumentException with no message when nothing matches.
 */
package jaldevan.pl.npf.ctls.enums;

public enum KernelType {
    KERNEL_TYPE_DEF((byte) 0x00, (byte) 0x00),
    KERNEL_TYPE_MC((byte) 0x02, (byte) 0x02),
    KERNEL_TYPE_VIS((byte) 0x03, (byte) 0x03),
    /**
     * Only here do id 0x04 and type 0x05 differ, so fromType((byte) 0x04) throws while
     * fromId((byte) 0x04) returns this constant.
     */
    KERNEL_TYPE_AE((byte) 0x04, (byte) 0x05);

    private byte id;
    private byte type;

    KernelType(byte id, byte type) { this.id = id; this.type = type; }
    public byte getId() { return this.id; }
    public byte getByteType() { return this.type; }
    public static KernelType fromId(byte id) {
        for (KernelType kt: KernelType.values()) {
            if (kt.getId() == id) {
                return kt;
            }
        }
        throw new IllegalArgumentException();
    }

    public static KernelType fromType(byte type) {
        for (KernelType kt: KernelType.values()) {
            if (kt.getByteType() == type) {
                return kt;
            }
        }
        throw new IllegalArgumentException();
    }
}
