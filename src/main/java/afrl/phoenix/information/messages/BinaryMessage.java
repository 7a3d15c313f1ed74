package afrl.phoenix.information.messages;

import java.nio.ByteBuffer;

/**
 * A Binary Message is a Message that's format is not defined.  It has no formatting properties.
 *
 */
public interface BinaryMessage extends Message {

    @Override
    byte[] getBytes();

    /**
     * Buffer view of the message bytes, in the same order as getBytes.
     */
    public ByteBuffer getByteBuffer();

}
