/*
 * Computes a SHA-256 digest of each packet's message bytes and stores it, as 64 lowercase hex
 * digits, in the packet's MESSAGE_HASH attribute. Packets are changed in place and the same
 * packets are returned. Each instance owns one MessageDigest that is reused for every packet, and
 * getLogic makes a fresh instance with its own digest.
 */
package afrl.phoenix.services.transformation;

import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public final class SHA256MessageHashingTransform<M extends Message>
        implements TransformServiceLogic<M, M> {

    /**
     * Attribute key under which the hex digest is stored on the packet's information.
     */
    public static final String MESSAGE_HASH = "MESSAGE_HASH";

    private final MessageDigest md;

    public SHA256MessageHashingTransform() throws ServiceLogic.ServiceLogicConstructionException {
        try{
            // The checked lookup failure is rewrapped as the framework's construction exception.
            this.md = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            throw new ServiceLogic.ServiceLogicConstructionException(e);
        }
    }

    @Override
    public List<InformationPacket<M>> serviceAction(final InformationPacket<M> packet) {
        this.addHash(packet);
        return Collections.singletonList(packet);
    }
    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
        for(final InformationPacket<M> packet: informationList)
            this.addHash(packet);
        return informationList;
    }
    private void addHash(final InformationPacket<M> packet){
        // Assumes each packet, its information and its message are non-null.
        this.md.update(packet.getInformation().getMessage().getBytes());

        final byte[] digest = md.digest();
        // BigInteger with signum 1 keeps the value non-negative, and %064x left-pads with zeros so
        // a 32-byte digest starting with 0x00 still yields all 64 digits.
        packet.getInformation().setAttribute(MESSAGE_HASH,
                String.format("%064x", new BigInteger(1, digest)));

        this.md.reset();
    }

    /**
     * The hash does not depend on the service name, so the call is ignored.
     */
    @Override
    public void setServiceName(final String serviceName){ /* not used in this capacity */ }

    @Override
    public OneToManyPacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        // A new instance brings its own digest, so copies never share digest state.
        return new SHA256MessageHashingTransform<>();
    }

    @Override
    public boolean cleanup(){
        return true;
    }
}
