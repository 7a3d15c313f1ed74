package afrl.phoenix.services.transformation;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToManyPacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This service logic logs the packets it receives to its logging stream
and passes them on unchanged.
*/
public final class LoggingLogic<M extends Message> implements LoggingLogicMBean<M> {

    /*
    Selects whether the message or the whole packet gets logged.
   */
    public enum Log {
        MESSAGE, PACKET
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingLogic.class);

    private final Log messageOrPacket;
    private final ErrorChannelLogger channelLogger;
    /**
     * enabled and logicName are shared with every copy made by getLogic. Toggling logging or
     * renaming here reaches all copies.
     */
    private final AtomicBoolean enabled;
    private final AtomicReference<String> logicName;

    /*
    This sets the enum used to determine if the overall information packet or a portion of the information message
    gets logged.
   */
    public LoggingLogic(final String serviceName, final Log messageOrPacket) {
        this(serviceName, messageOrPacket, ErrorChannelLogger.NO_ERROR_CHANNEL);
    }

    public LoggingLogic(final String serviceName,
                        final Log messageOrPacket,
                        final DiscardingMemoryChannel<String> loggingChannel) {
        this.logicName = new AtomicReference<>();
        // logicName must exist before setServiceName writes into it.
        this.setServiceName(serviceName);

        this.enabled = new AtomicBoolean(true);
        this.messageOrPacket = messageOrPacket;
        this.channelLogger = new ErrorChannelLogger(LoggingLogic.class, loggingChannel);
    }

    /**
     * Used only by getLogic. It takes the shared state objects instead of making new ones.
     */
    private LoggingLogic(final Log messageOrPacket,
                         final AtomicBoolean enabled,
                         final AtomicReference<String> logicName,
                         final DiscardingMemoryChannel<String> loggingChannel){
        this.messageOrPacket = messageOrPacket;
        this.enabled = enabled;
        this.logicName = logicName;
        this.channelLogger = new ErrorChannelLogger(LoggingLogic.class, loggingChannel);
    }

    /**
     * Logs the received packet and passes it on unchanged.
     *
     * @param information information message
     * @return List of information messages
     */
    @Override
    public List<InformationPacket<M>> serviceAction(final InformationPacket<M> information) {
        this.doLogging(information);
        return Collections.singletonList(information);
    }
    @Override
    public List<InformationPacket<M>> serviceAction(final List<InformationPacket<M>> informationList) {
        for(final InformationPacket<M> information: informationList)
            this.doLogging(information);
        // Packets are only logged; the same list comes back.
        return informationList;
    }
    private void doLogging(final InformationPacket<M> packet){
        // When logging is disabled nothing is written, but packets still pass through.
        if(this.enabled.get()){
            String logMessage;
            switch(messageOrPacket) {
                case MESSAGE:
                    // MESSAGE logs just the message's toString; PACKET logs the whole packet as
                    // JSON.
                    logMessage = packet.getInformation().getMessage().toString();
                    break;
                case PACKET:
                    logMessage = packet.toJSONString();
                    break;
                default: // Default to PACKET
                    logMessage = packet.toJSONString();
                    break;
            }
            // Write out the new data to the loggers
            // Utilize the error channel logger to delegate to individual Slf4J loggers
            this.channelLogger.log(logMessage);
            // Log to the core Slf4J logger
            LOGGER.info(logMessage);
        }
    }

    @Override
    public void setServiceName(final String serviceName){
        // Stores serviceName + "_LoggingLogic", so "ingest" becomes "ingest_LoggingLogic"; a null
        // name gives "null_LoggingLogic".
        this.logicName.getAndSet(serviceName + "_LoggingLogic");
    }
    @Override
    public String getID() {
        return this.logicName.get();
    }
    @Override
    public void setLoggingEnabled(final boolean enable){
        this.enabled.getAndSet(enable);
    }
    @Override
    public boolean isLoggingEnabled(){
        return this.enabled.get();
    }
    @Override
    public OneToManyPacketLogic<M, M> getLogic()
            throws ServiceLogic.ServiceLogicConstructionException {
        // The copy writes to the same logging channel and shares the enabled flag and name with
        // this instance.
        return new LoggingLogic<>(
                this.messageOrPacket,
                this.enabled,
                this.logicName,
                this.channelLogger.getChannel());
    }

    @Override
    public boolean cleanup(){
        // No resources to clean up.
        return true;
    }
}
