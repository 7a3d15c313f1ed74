package afrl.phoenix.services.brokering;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.subscription.SubscriptionRetrievalInterface;
import afrl.phoenix.util.MapUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a regex broker logic.
 *
 *
 */
public final class RegexBrokerLogic<M extends Message> extends AbstractBrokerLogic<M> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegexBrokerLogic.class);
    private final ErrorChannelLogger channelLogger;

    public static final String EXPRESSION_TYPE = "REGEX";
    public static final String DOT_STAR_PREDICATE = ".*";
    public static final String ANY = DOT_STAR_PREDICATE;

    /**
     * The pattern cache may not be configured smaller than this.
     */
    public static final int MIN_CACHE_SIZE = 100;

    /**
     * This enumeration allows for regex to be applied to information based on
     * some condition, such as if it is a text message or by some MIME type.
     */
    public static enum ApplyTo {

        /**
         * If information is a TextMessage
         */
        ALL_TEXT_MESSAGES,
        /**
         * If information MIME is not XML
         */
        NOT_XML,
        /**
         * If information MIME is not JSON
         */
        NOT_JSON,
        /**
         * If information MIME is not XML or JSON
         */
        NOT_XML_OR_JSON,
        /**
         * If information MIME is plain text/ subtypes
         */
        PLAIN_TEXT;
    }

    /**
     * The TextMessage text used for evaluating the regex.
     */
    private String textMessage = "";
    private final ApplyTo applyRegexTo;

    private final Map<String, Pattern> cachedPatterns;
    private final int maxPatternCacheSize;

    /**
     * Regex logic by TextMessage
     * An error channel is not provided. Errors will still be reported through
     * slf4j.
     *
     * @param subscriptions The subscriptions for regex evaluation
     * @param applyRegexTo The circumstances by which regex will be applied to
     * packets.
     * @param maxPatternCacheSize The max number of compiled patterns to store
     * in memory.
     */
    public RegexBrokerLogic(SubscriptionRetrievalInterface subscriptions, ApplyTo applyRegexTo, int maxPatternCacheSize) {
        this(subscriptions, applyRegexTo, maxPatternCacheSize, ErrorChannelLogger.NO_ERROR_CHANNEL);
    }

    /**
     * Constructs a fully customized regex logic.
     *
     * @param subscriptions The subscriptions for regex evaluation
     * @param applyRegexTo The circumstances by which regex will be applied to
     * packets.
     * @param maxPatternCacheSize The max number of compiled patterns to store
     * in memory.
     * @param errorChannel an error channel for this logic
     */
    public RegexBrokerLogic(SubscriptionRetrievalInterface subscriptions, ApplyTo applyRegexTo, int maxPatternCacheSize, DiscardingMemoryChannel<String> errorChannel) {
        super(RegexBrokerLogic.class.getSimpleName(), EXPRESSION_TYPE, subscriptions);
        this.applyRegexTo = applyRegexTo;
        if (maxPatternCacheSize < MIN_CACHE_SIZE) {
            throw new IllegalArgumentException("Compiled Regex cache size cannot be less than " + MIN_CACHE_SIZE + "!");
        }
        this.maxPatternCacheSize = maxPatternCacheSize;
        // Initial capacity is set to the limit. Eviction in evaluate keeps the size within it.
        this.cachedPatterns = new HashMap<>(maxPatternCacheSize);
        channelLogger = new ErrorChannelLogger(RegexBrokerLogic.class, errorChannel);
    }

    /**
     * Clone constructor
     *
     * @param logicToClone the logic upon which to base the copy
     */
    private RegexBrokerLogic(RegexBrokerLogic<M> logicToClone) {
        // A copy keeps the service name, subscriptions, settings and error channel, but starts
        // with an empty pattern cache and expression cache.
        super(logicToClone.getServiceName(), EXPRESSION_TYPE, logicToClone.getSubscriptions());
        this.applyRegexTo = logicToClone.applyRegexTo;
        this.maxPatternCacheSize = logicToClone.maxPatternCacheSize;
        this.cachedPatterns = new HashMap<>(maxPatternCacheSize);
        this.channelLogger = new ErrorChannelLogger(RegexBrokerLogic.class, logicToClone.channelLogger.getChannel());
    }

    @Override
    protected boolean validatePacketForEvaluation(InformationPacket<M> packet) {
        //make sure we have a message to process
        if (packet.getInformation().getMessage() == null) {
            // The text is cleared on every rejection so that evaluate never matches against an
            // earlier packet's text.
            textMessage = "";
            return false;
        }
        String mime = packet.getInformation().getMIME();

        //validate mime
        boolean valid = packet.getInformation().getMessage() instanceof TextMessage && MetadataConstants.TextMediaTypes.isText(mime);
        if (!valid) {
            textMessage = "";
            return false;
        }
        // evaluate reads this field instead of the packet. Validation must therefore run first for
        // the same packet, and one instance should broker one packet at a time.
        textMessage = ((TextMessage) packet.getInformation().getMessage()).getText();

        // These modes only narrow text packets further. ALL_TEXT_MESSAGES accepts every text MIME
        // type.
        switch (applyRegexTo) {
            case ALL_TEXT_MESSAGES:
                return true;
            case NOT_XML_OR_JSON:
                return !MetadataConstants.TextMediaTypes.isXML(mime) && !MetadataConstants.TextMediaTypes.isJSON(mime);
            case NOT_XML:
                return !MetadataConstants.TextMediaTypes.isXML(mime);
            case NOT_JSON:
                return !MetadataConstants.TextMediaTypes.isJSON(mime);
            case PLAIN_TEXT:
                return MetadataConstants.TextMediaTypes.isPlainText(mime);
        }
        return true;
    }

    @Override
    public boolean evaluate(Expression expression, InformationPacket<M> packet) {
        String regex = expression.getExpression();
        //try regex from cache
        Pattern compiledRegex = cachedPatterns.get(regex);
        if (compiledRegex == null) {
            try {
                compiledRegex = Pattern.compile(regex);
                //not in cache, store it
                if (cachedPatterns.size() + 1 > maxPatternCacheSize) {
                    MapUtils.removeRandomMapEntry(cachedPatterns, maxPatternCacheSize);
                }
                cachedPatterns.put(regex, compiledRegex);
            } catch (PatternSyntaxException e) {
                String errorMessage = "Regex Predicate: " + regex
                        + " could not be compiled! "
                        + e.getMessage();
                LOGGER.error(errorMessage);
                channelLogger.log(errorMessage);
                // A regex that fails to compile is never cached, so it is compiled, logged and
                // thrown again each time it is evaluated. The exception also ends brokering of the
                // current packet.
                throw new ServiceLogic.ServiceLogicRuntimeException(e);
            }
        }
        // find matches anywhere in the text, so "abc" matches "xxabcxx". Anchors are needed to
        // match the whole text. ".*" matches any text, including empty text.
        return compiledRegex.matcher(textMessage).find();
    }

    @Override
    public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
        return new RegexBrokerLogic<>(this);
    }
}
