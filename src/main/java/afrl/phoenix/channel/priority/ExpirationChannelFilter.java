package afrl.phoenix.channel.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * Accepts only packets that have not yet expired.
 *
 * @param <M> the type of Message within the packets
 */
public final class ExpirationChannelFilter<M extends Message> implements ChannelFilter<InformationPacket<M>>
{
    @Override
    public boolean acceptElement(InformationPacket<M> e)
    {
        // A packet whose expiration equals the current millisecond is still accepted; the
        // comparison uses the local clock.
        return e.getExpirationDateAsMilliseconds() >= System.currentTimeMillis();
    }
}
