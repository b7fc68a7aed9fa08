/*
 * Bundles a PacketBuffer, a raw byte buffer and a renderer option into a mutable record with plain
 * getters and setters. A new instance starts with an empty 128-byte PacketBuffer, a null buffer
 * and the uninitialized renderer option.
 */
package ph.dorrorex.httpwww.dorrorex;

public class SessionState
{
    private byte[] buffer;
    private PacketBuffer packet;
    private ProtocolConstants.RendererOption stateType;

    public byte[] getBuffer()
    {
        return this.buffer;
    }

    public PacketBuffer getPacket()
    {
        return this.packet;
    }

    public ProtocolConstants.RendererOption getStateType()
    {
        return this.stateType;
    }

    public void setBuffer(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public void setPacket(PacketBuffer packet)
    {
        this.packet = packet;
    }

    public void setStateType(ProtocolConstants.RendererOption stateType)
    {
        this.stateType = stateType;
    }

    public SessionState()
    {
        this.packet = new PacketBuffer();
        this.stateType = ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_UNINITIALIZED;
    }

}
