package ph.dorrorex.httpwww.dorrorex;

/**
 * One extra touch contact of a touch packet, built as (pointer id, x, y, flags).
 * PacketBuffer.setMonitorRect writes it as {int x, int y, u16 flags, u16 pointer id}, the same
 * order and widths as the primary contact ([8] x, [12] y, [24] flags, [26] pointer id).
 */
class DisplayRect {

    private final int id;
    private final int x;
    private final int y;
    private final int flags;

    public DisplayRect(int id, int x, int y, int flags) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.flags = flags;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * The contact's flags (written as u16).
     */
    public int getFlags() {
        return flags;
    }

    /**
     * The contact's pointer id (written as u16).
     */
    public int getPointerId() {
        return id;
    }
}
