/*
 * Filters packets whose payload is XML text by evaluating "XPATH" expressions against the parsed
 * document. validatePacketForEvaluation accepts only text messages with an XML media type and
 * stores their text in a field; evaluate then reads that stored text rather than its packet
 * argument, so the two must be called in that order for the same packet. Compiled XPath
 * expressions are cached per instance up to a configured size, and every evaluation parses the
 * stored text again. getLogic returns a copy that starts with the current cache contents.
 */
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

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** This class encapsulates the Filtering logic of XPath based expressions
 * <p>
 * Valid examples of predicates:
 * <li>tagA/tagB/tagC[@attrib="value"]
 * <li>//tagB[@attrib="value"]
 * <li>ancestor::tagC (finds all c ancestors)
 * <li>tagA[tagB or tagC]
 * 
 * @see Expression
 * 
 */
public final class XPathBrokerLogic<M extends Message> extends AbstractBrokerLogic<M> {
	private static final Logger LOGGER = LoggerFactory.getLogger(XPathBrokerLogic.class);
	
	private final ErrorChannelLogger channelLogger;
	
	public static final String EXPRESSION_TYPE = "XPATH";
	public static final String STAR_PREDICATE = "*";
	public static final String SLASH_SLASH_STAR_PREDICATE = "//*";
	public static final String ANY = "*";
	
	/**
	 * Per-packet state written by validatePacketForEvaluation and read by evaluate, so a result
	 * depends on the last packet validated by this instance.
	 */
	private String xmlMessage = "";
	private InputSource xmlInputSource = new InputSource();

	private final XPathFactory xpathFactory = XPathFactory.newInstance();
	private final DocumentBuilderFactory documentBuilderFactory = createDocumentBuilderFactory();

	/**
	 * Keyed by the XPath text; with a limit of zero each insert first calls the removal helper.
	 */
	protected final Map<String, XPathExpression> cachedXPaths;
	private final int maxXPathCacheSize;
	
	public XPathBrokerLogic(SubscriptionRetrievalInterface subscriptions, int maxXPathCacheSize) {
		this(subscriptions, maxXPathCacheSize, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}
	
	public XPathBrokerLogic(SubscriptionRetrievalInterface subscriptions, int maxXPathCacheSize, DiscardingMemoryChannel<String> errorChannel) {
		super(XPathBrokerLogic.class.getSimpleName(), EXPRESSION_TYPE, subscriptions);
		// Zero is accepted, unlike the topic broker's minimum; only negative sizes throw.
		if(maxXPathCacheSize < 0){
			throw new IllegalArgumentException("Cannot configure XPath Cache Size to less than zero!");
		}
		this.maxXPathCacheSize = maxXPathCacheSize;
		cachedXPaths = new HashMap<>(this.maxXPathCacheSize);
		this.channelLogger = new ErrorChannelLogger(XPathBrokerLogic.class, errorChannel);
	}

	private XPathBrokerLogic(XPathBrokerLogic<M> brokerLogicToClone) {
		super(brokerLogicToClone.getServiceName(), EXPRESSION_TYPE, brokerLogicToClone.getSubscriptions());
		// The HashMap copy constructor copies the mappings, so the new instance starts with the
		// same compiled XPathExpression objects, while xmlMessage, the input source and both
		// factories are created anew.
		this.cachedXPaths = new HashMap<>(brokerLogicToClone.cachedXPaths);
		this.maxXPathCacheSize = brokerLogicToClone.maxXPathCacheSize;
		this.channelLogger = new ErrorChannelLogger(XPathBrokerLogic.class, brokerLogicToClone.channelLogger.getChannel());
	}
	
	@Override
	protected boolean validatePacketForEvaluation(InformationPacket<M> packet) {
		// Clearing xmlMessage on every rejected packet keeps text from an earlier packet from
		// being evaluated later.
		if(packet.getInformation().getMessage() == null){
			xmlMessage = "";
			return false;
		} else{
			final boolean valid = packet.getInformation().getMessage() instanceof TextMessage && MetadataConstants.TextMediaTypes.isXML(packet.getInformation().getMIME());
			if(valid){
				xmlMessage = ((TextMessage) packet.getInformation().getMessage()).getText();
			}else{
				xmlMessage = "";
			}
			return valid;
		}
	}
	

	@Override
	public boolean evaluate(Expression expression, InformationPacket<M> packet) {
		final String xpathExpression = expression.getExpression();
		
		if(STAR_PREDICATE.equals(xpathExpression) ||
		   SLASH_SLASH_STAR_PREDICATE.equals(xpathExpression) || xpathExpression.isEmpty()){
			return true;
		}
		
		// A fresh StringReader is needed each call because parsing consumes it.
		xmlInputSource.setCharacterStream(new StringReader(xmlMessage));


		XPathExpression compiledXpath = cachedXPaths.get(xpathExpression);
		
		if(compiledXpath == null){
			try {
				// A malformed XPath is not treated as a non-match: it is logged, left out of the
				// cache and rethrown as a ServiceLogicRuntimeException.
				compiledXpath = xpathFactory.newXPath().compile(xpathExpression);

				// Same eviction rule as the topic broker: with a limit of 50 and 50 entries, the
				// helper is called before the put.
				if(cachedXPaths.size() + 1 > maxXPathCacheSize){
					MapUtils.removeRandomMapEntry(cachedXPaths, maxXPathCacheSize);
				}
				cachedXPaths.put(xpathExpression, compiledXpath);
			} catch (XPathException e) {
				final String errorMessage = "XPath Predicate: " + xpathExpression + " could not be compiled! " + e.getMessage();
				LOGGER.error(errorMessage);
				this.channelLogger.log(errorMessage);
				throw new ServiceLogic.ServiceLogicRuntimeException(e);
			}
		}
		
		final Boolean result;
		try {
			// Parse and evaluation errors, including the empty text stored for a rejected packet,
			// are logged with the full message text and count as no match.
			final Document document = documentBuilderFactory.newDocumentBuilder().parse(xmlInputSource);
			// BOOLEAN conversion makes a non-empty node set true, so //tagB[@attrib="value"] on
			// <tagA><tagB attrib="value"/></tagA> yields true, and an empty result yields false.
			result = (Boolean) compiledXpath.evaluate(document, XPathConstants.BOOLEAN);
		} catch (XPathException | ParserConfigurationException | SAXException | IOException e) {
			final String errorMessage = "Message could not be evaluted against the XPath predicate!\nMessage:\n" + xmlMessage + "\nXPath Predicate: " + xpathExpression + e.getMessage();
			LOGGER.error(errorMessage);
			this.channelLogger.log(errorMessage);
			return false;
		}

		return result;
	}
	
	@Override
	public OneToOnePacketLogic<M, M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
		return new XPathBrokerLogic<M>(this);
	}
	
	@Override
	public boolean cleanup(){
		super.cleanup();
		// With the input source gone, evaluate is usable afterwards only for the match-all
		// expressions; true is returned whatever super.cleanup reported.
		xmlInputSource = null;
		cachedXPaths.clear();
		return true;
	}

	/** Creates a namespace aware parser factory that loads no external entities or DTDs. */
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(false);
		try {
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature; that becomes an IllegalStateException, so constructing the broker fails
			// instead of proceeding with a factory that lacks these settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		return factory;
	}
}
