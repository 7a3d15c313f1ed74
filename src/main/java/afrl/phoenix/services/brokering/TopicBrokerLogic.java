/*
 * Filters message packets by their topic string using "TOPIC" expressions such as ANY, EQUALS:,
 * STARTSWITH:, ENDSWITH: and CONTAINS:. For each expression, evaluate answers ANY at once; any
 * other expression it compiles into one of four small String-matching objects, which it keeps in a
 * per-instance cache bounded by the configured size. validatePacketForEvaluation rejects packets
 * without a topic, and the matchers need that because they read the topic without a null check.
 * getLogic hands out a copy that shares the subscriptions and error channel but starts with its
 * own empty cache.
 */
package afrl.phoenix.services.brokering;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Expression;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.subscription.SubscriptionRetrievalInterface;
import afrl.phoenix.util.MapUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class encapsulates the Filtering logic of Topic based expressions.
 * <p>
 * Example Expressions:
 * <li>ANY</li>
 * <li>CONTAINS:intelligence</li>
 * <li>ENDSWITH:reports</li>
 * <li>STARTSWITH:urn:phoenix:metadata</li>
 * 
 * @see Expression
 * 
 */
public final class TopicBrokerLogic<M extends Message> extends AbstractBrokerLogic<M> {
	private static final Logger LOGGER = LoggerFactory.getLogger(TopicBrokerLogic.class);
	
	private final ErrorChannelLogger channelLogger;
	
	public static final String TOPIC = "TOPIC";
	public static final String EXPRESSION_TYPE = TOPIC;
	public static final String ANY = "ANY";
	public static final String EQUALS = "EQUALS";
	public static final String STARTSWITH = "STARTSWITH";
	public static final String ENDSWITH = "ENDSWITH";
	public static final String CONTAINS = "CONTAINS";
	public static final String VALUE = ":";
	
	public static final int MIN_CACHE_SIZE = 100;
	/**
	 * Prefixes as they must appear at the start of an expression, separator included, so
	 * "EQUALS:x" matches but "EQUALS" alone does not; the test is case-sensitive.
	 */
	private static final List<String> EXPRESSION_PREFIXES = Arrays.asList(ANY, EQUALS + VALUE, STARTSWITH + VALUE, ENDSWITH + VALUE, CONTAINS + VALUE);

	/**
	 * Keyed by the raw expression text alone; only successful compilations are stored, so an
	 * expression that fails to compile is compiled and logged again each time it is evaluated.
	 */
	private final Map<String, CompiledExpression> cachedCompiledExpressions;
	private final int maxCompiledExpressionCacheSize;

	/**
	 * A plain prefix test: "CONTAINS:intelligence" returns true, while "contains:intelligence" and
	 * "TOPIC:x" return false.
	 */
	public static boolean isTopicBrokerExpression(String expression) {
		for(String prefix : EXPRESSION_PREFIXES){
			if(expression.startsWith(prefix)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isTopicBrokerExpression(Expression expression) {
		// Both the type and the text must match, so a STARTSWITH expression whose type is not
		// "TOPIC" is rejected.
		return EXPRESSION_TYPE.equals(expression.getExpressionType()) && isTopicBrokerExpression(expression.getExpression());
	}
	
	public TopicBrokerLogic(SubscriptionRetrievalInterface subscriptions, int maxCompiledExpressionCacheSize) {
		this(subscriptions, maxCompiledExpressionCacheSize, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}
	
	public TopicBrokerLogic(SubscriptionRetrievalInterface subscriptions, int maxCompiledExpressionCacheSize, DiscardingMemoryChannel<String> errorChannel) {
		super(TopicBrokerLogic.class.getSimpleName(), TOPIC, subscriptions);
		// Sizes below the minimum are refused, e.g. 99 throws while 100 is accepted.
		if(maxCompiledExpressionCacheSize < MIN_CACHE_SIZE){
			throw new IllegalArgumentException("Compiled Expression cache size cannot be less than " + MIN_CACHE_SIZE + "!");
		}
		this.maxCompiledExpressionCacheSize = maxCompiledExpressionCacheSize;
		cachedCompiledExpressions = new HashMap<>(this.maxCompiledExpressionCacheSize);
		this.channelLogger = new ErrorChannelLogger(TopicBrokerLogic.class, errorChannel);
	}
	
	/**
	 * Copies only configuration (service name, subscriptions, cache limit, error channel); the
	 * compiled-expression cache starts empty.
	 */
	private TopicBrokerLogic(TopicBrokerLogic<M> brokerLogicToClone) {
		super(brokerLogicToClone.getServiceName(), TOPIC, brokerLogicToClone.getSubscriptions());
		this.maxCompiledExpressionCacheSize = brokerLogicToClone.maxCompiledExpressionCacheSize;
		cachedCompiledExpressions = new HashMap<>(maxCompiledExpressionCacheSize);
		this.channelLogger = new ErrorChannelLogger(TopicBrokerLogic.class, brokerLogicToClone.channelLogger.getChannel());
	}

	@Override
	protected boolean validatePacketForEvaluation(InformationPacket<M> packet) {
		//Filter on Topics only, so if there's no Topic we can't do anything.
		return packet.getInformation().getTopic() != null;
	}

	@Override
	protected boolean evaluate(Expression expression, InformationPacket<M> packet) {
		// ANY is matched without regard to case, so "any" or "Any" pass every packet without
		// touching the cache.
		final String exp = expression.getExpression();
		
		//If the expression is 'Any Topic' it'll be true
		if(ANY.equalsIgnoreCase(exp)){
			return true;
		}
	
		//Figure out which expression it is
		CompiledExpression ce = cachedCompiledExpressions.get(exp);
		// On a cache miss the expression is compiled; a null result (no separator, blank value or
		// unknown comparator) is logged to both the logger and the error channel, and the packet
		// does not match.
		if(ce == null){
			ce = compileExpression(expression);
			if(ce == null){
				final String errorMessage = "Expression " + exp + " could not be compiled! Ignoring expression!";
				LOGGER.error(errorMessage);
				this.channelLogger.log(errorMessage);
				return false;
			}
			// When adding one more entry would exceed the limit, e.g. 100 entries with a limit of
			// 100, MapUtils.removeRandomMapEntry is called with the map and limit before the new
			// entry is put.
			if(cachedCompiledExpressions.size() + 1 > maxCompiledExpressionCacheSize){
				MapUtils.removeRandomMapEntry(cachedCompiledExpressions, maxCompiledExpressionCacheSize);
			}
			cachedCompiledExpressions.put(exp, ce);
		}
		
		return ce.evaluate(packet);
	}
	
	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
		// Each call yields an independent instance, so its cache is not shared with this one.
		return new TopicBrokerLogic<M>(this);
	}

	/** Now for some syntactic sugar, this method compiles the expressions
	 * to make it faster and easier to evaluate the expression for incoming
	 * packets.
	 * 
	 * @param expression the expression to compile
	 * @return the compiled expression
	 */
	private CompiledExpression compileExpression(Expression expression) {
		if (expression == null) {
			return null;
		}
		
		//Only the first separator splits; the value itself may contain more
		final String[] expParts = expression.getExpression().split(VALUE, 2);
		if(expParts.length < 2) {
			final String errorMessage = "Cannot Compile: " + expression.getExpression();
			LOGGER.error(errorMessage);
			this.channelLogger.log(errorMessage);
			return null;
		}
		
		final String comparator = expParts[0].intern();
		final String value = expParts[1].intern();
		
		// A value of only whitespace, as in "EQUALS:  ", compiles to nothing; otherwise the value
		// is kept untrimmed, so leading or trailing spaces take part in matching.
		if(value.trim().isEmpty()) {
			return null;
		}
				
		CompiledExpression evaluator = null;
		// The comparator is matched case-sensitively, so "equals:x" falls to the default and null
		// is returned.
		switch(comparator) {
		case EQUALS:
			evaluator = new Equals(value);
			break;
		case STARTSWITH:
			evaluator = new Startswith(value);
			break;
		case ENDSWITH:
			evaluator = new Endswith(value);
			break;
		case CONTAINS:
			evaluator = new Contains(value);
			break;
		default:
			LOGGER.error("No evaluator found for: " + comparator);
			break;
		}
		
		return evaluator;
	}
	
	/**
	 * Shared shape for the four matchers; each holds the value after the first separator and tests
	 * it against the packet's topic with one case-sensitive String method.
	 */
	private static interface CompiledExpression {
		<T extends Message> boolean evaluate(InformationPacket<T> packet);
	}
	
	/**
	 * Whole-topic match: value "reports" matches topic "reports" but not "Reports" or "daily
	 * reports".
	 */
	private final class Equals implements CompiledExpression {
		private final String topic;
		
		protected Equals(String topic) {
			this.topic = topic;
		}

		@Override
		public <T extends Message> boolean evaluate(InformationPacket<T> packet) {
			return packet.getInformation().getTopic().equals(topic);
		}
	}
	
	/**
	 * Prefix match: value "urn:phoenix" matches topic "urn:phoenix:metadata".
	 */
	private final class Startswith implements CompiledExpression {
		private final String topic;
		
		protected Startswith(String topic) {
			this.topic = topic;
		}

		@Override
		public <T extends Message> boolean evaluate(InformationPacket<T> packet) {
			return packet.getInformation().getTopic().startsWith(topic);
		}
	}
	
	/**
	 * Suffix match: value "reports" matches topic "daily reports".
	 */
	private final class Endswith implements CompiledExpression {
		private final String topic;
		
		protected Endswith(String topic) {
			this.topic = topic;
		}

		@Override
		public <T extends Message> boolean evaluate(InformationPacket<T> packet) {
			return packet.getInformation().getTopic().endsWith(topic);
		}
	}
	
	/**
	 * Substring match: value "intel" matches topic "intelligence".
	 */
	private final class Contains implements CompiledExpression {
		private final String topic;
		
		protected Contains(String topic) {
			this.topic = topic;
		}

		@Override
		public <T extends Message> boolean evaluate(InformationPacket<T> packet) {
			return packet.getInformation().getTopic().contains(topic);
		}
	}
}
