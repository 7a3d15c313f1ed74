/*
 * Reads a JSON configuration once at construction, then, for each packet whose MIME type mentions
 * JSON, runs JsonPath queries against the message and stores the results as attributes on the
 * packet's information. The constructor loads named regular expressions first, then schema tests,
 * then node definitions keyed by attribute name. serviceAction obtains a json-simple JSONObject,
 * either from a JSONMessage or by parsing the text. process then checks every schema test before
 * sending each node to extract or flag. Failures are logged rather than thrown, so every packet is
 * passed on, with or without new attributes, and getLogic hands out copies with their own
 * collections.
 */
package afrl.phoenix.messaging.json;

import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.transformation.TransformServiceLogic;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.TypeConstraintException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class JSONExtractorLogic is an {@link ServiceLogic} implementer that is
 * used to pull important metadata out of a {@link JSONMessage}. This {@link ServiceLogic} is also
 * fully configure using the constructor.
 *
 * @param <M> is the specific {@link TextMessage} that will be 
 * output by this TransformServiceLogic.
 */
public final class JSONExtractorLogic<M extends TextMessage> implements TransformServiceLogic<M,M>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JSONExtractorLogic.class);
	
	private String serviceName = "Standalone_JSONExtractorLogic";
	
	private Map<String,Pattern> regExPatterns = new HashMap<>();
	
	private List<JSONNodeValue> exportFields = new ArrayList<>();
	
	private Set<String> requiredFields = new HashSet<>();
	
	/**
	 * Node definitions keyed by attribute name; a later node with the same name replaces an
	 * earlier one, and HashMap iteration means nodes are processed in no fixed order.
	 */
	private Map<String, JSONNodeValue> nodeNameLut = new HashMap<>();
	
	private Set<String> interestingElements = new HashSet<>();
	
	/**
	 * Compiled regular expressions keyed by patternName, filled before the nodes so that each node
	 * can resolve its VALUE_PATTERN_NAME here.
	 */
	private Map<String, Pattern> namedPatterns = new HashMap<>();
	
	/**
	 * Compiled JsonPath expressions that a document must satisfy before any node is processed.
	 */
	private List<JsonPath> schemaTests = new ArrayList<>();
	
	/**
	 * Used for messages that are not JSONMessage instances; each copy made by getLogic gets its
	 * own parser from this initializer.
	 */
	private JSONParser parser = new JSONParser();
	
	/**
	 * Makes JsonPath read json-simple objects directly, so documents taken from a JSONMessage need
	 * no conversion.
	 */
	private Configuration jsonPathConfig = new Configuration.ConfigurationBuilder().jsonProvider(new JsonSimpleJsonPathProvider()).build();
	
	/**
	 * Instantiates a new JSONExtractorLogic from the given configuration String.
	 *
	 * @param configuration the JSON String containing the configuration of the Logic.
	 * @throws ServiceLogic.ServiceLogicConstructionException if the configuration cannot be parsed.
	 */
	public JSONExtractorLogic(String configuration) throws ServiceLogic.ServiceLogicConstructionException
	{
		// Validate and configure
		Objects.requireNonNull(configuration, "Cannot configure JSONExtractorLogic with NULL configuration!");
		if(configuration.isEmpty())
		{
			throw new IllegalArgumentException("Cannot configure JSONExtractorLogic with Empty configuration!");
		}
		
		JSONObject parsedConfig;
		try
		{
			// Parse errors are wrapped in ServiceLogicConstructionException; the result is cast to
			// JSONObject, so the top level of the configuration must be an object.
			parsedConfig = (JSONObject)(new JSONParser()).parse(configuration);
		}
		catch (ParseException e)
		{
			throw new ServiceLogic.ServiceLogicConstructionException(e);
		}
		
		// Patterns must be loaded before nodes, because loadNodes resolves each node's pattern
		// name against namedPatterns; reversing the order would leave every node without its
		// regular expression.
		this.loadNamedPatterns(parsedConfig);
		
		this.loadSchemaTests(parsedConfig);
		
		this.loadNodes(parsedConfig);
	}
	
	/**
	 *  Private copy constructor.
	 * @param transformLogicToClone The template logic instance to clone.
	 */
	private JSONExtractorLogic(JSONExtractorLogic<M> transformLogicToClone)
	{
		// The collections are copied so a clone's maps and lists can change independently, but the
		// JSONNodeValue, Pattern and JsonPath objects inside them are shared; the parser and
		// JsonPath configuration are not copied and come fresh from the field initializers.
		this.serviceName = transformLogicToClone.serviceName;
		this.regExPatterns = new HashMap<>(transformLogicToClone.regExPatterns);
		this.exportFields = new ArrayList<>(transformLogicToClone.exportFields);
		this.requiredFields = new HashSet<>(transformLogicToClone.requiredFields);
		this.nodeNameLut = new HashMap<>(transformLogicToClone.nodeNameLut);
		this.interestingElements = new HashSet<>(transformLogicToClone.interestingElements);
		this.namedPatterns = new HashMap<>(transformLogicToClone.namedPatterns);
		this.schemaTests = new ArrayList<>(transformLogicToClone.schemaTests);
	}
	
	private void loadNodes(JSONObject parsedConfig)
	{
		// Read Nodes for Metadata Extraction
		JSONArray nodes = (JSONArray)parsedConfig.get("nodes");
		
		// Each entry must be an object, and ACTION and VALUE_TYPE must name enum constants
		// exactly, or valueOf throws an unchecked exception out of the constructor.
		for(Object node : nodes)
		{
			JSONObject jo = (JSONObject)node;
			
			String attributeName = (String)jo.get(JSONNodeValue.ATTRIBUTE_NAME);
			String expression = (String)jo.get(JSONNodeValue.EXPRESSION);
			
			String rawAction = (String)jo.get(JSONNodeValue.ACTION);
			String rawValueType = (String)jo.get(JSONNodeValue.VALUE_TYPE);
			String rawRequired = (String)jo.get(JSONNodeValue.REQUIRED);
			
			String valuePatternName  = (String)jo.get(JSONNodeValue.VALUE_PATTERN_NAME);
			
			JSONNodeValue.NodeValueAction nodeAction = JSONNodeValue.NodeValueAction.valueOf(rawAction);
			JSONNodeValue.NodeValueType nodeType = JSONNodeValue.NodeValueType.valueOf(rawValueType);
			// Boolean.valueOf gives true only for "true" in any letter case; an absent REQUIRED
			// field or any other text means not required.
			boolean required = Boolean.valueOf(rawRequired);
			
			// An absent or unknown pattern name gives null, which leaves the node with no value
			// constraint.
			Pattern pattern = this.namedPatterns.get(valuePatternName);
			
			JSONNodeValue nv = new JSONNodeValue(attributeName, expression, nodeAction, nodeType, required, pattern);
			this.nodeNameLut.put(nv.getAttributeName(), nv);
		}
	}
	
	private void loadSchemaTests(JSONObject parsedConfig)
	{
		// Read Schema Requirements
		JSONArray jSchemaTests = (JSONArray)parsedConfig.get("schemaTests");
		// schemaTests is optional; without the array no document is rejected by a schema test.
		if(jSchemaTests!=null)
		{
			for(Object jSchemaTest : jSchemaTests)
			{
				String expression = (String)jSchemaTest;
				
				// Compiling here makes a malformed expression fail at construction instead of on
				// each message.
				JsonPath compiledSchemaTest = JsonPath.compile(expression);
				this.schemaTests.add(compiledSchemaTest);
			}
		}
	}

	private void loadNamedPatterns(JSONObject parsedConfig)
	{
		// Read Named Patterns
		JSONArray jNamedPatterns = (JSONArray)parsedConfig.get("namedPatterns");
		// namedPatterns is optional; Pattern.compile throws PatternSyntaxException on an invalid
		// expression, which ends construction.
		if(jNamedPatterns!=null)
		{
			for(Object jNamedPattern : jNamedPatterns)
			{
				JSONObject patternJO = (JSONObject)jNamedPattern;
			
				String patternName = (String)patternJO.get("patternName");
				String pattern = (String)patternJO.get("pattern");
				
				Pattern compiledPattern = Pattern.compile(pattern);
								
				// A repeated patternName replaces the earlier pattern.
				this.namedPatterns.put(patternName, compiledPattern);
			}
		}
	}
	
	public List<InformationPacket<M>> serviceAction(InformationPacket<M> information)
	{
		JSONMessage jsonMessage;
		
		// Get the Information from the Packet.
		Information<M> info = information.getInformation();
		
		// Only run extraction on JSON data messages and pass through otherwise.
		if(info.getMIME().toLowerCase().contains("/json"))
		{
			// The MIME check is a case-insensitive substring test, so "application/json" and
			// "text/JSON" both qualify; any failure below is logged with the message text and the
			// packet still passes through.
			try
			{
				JSONObject message=null;
				
				// A JSONMessage already holds a parsed document and is used as is; other messages
				// are parsed from their text, and a top level that is not an object fails the cast
				// and is logged.
				if(info.getMessage() instanceof JSONMessage)
				{
					jsonMessage = (JSONMessage)info.getMessage();
					message = jsonMessage.getDocument();
				}
				else
				{
					message = (JSONObject)(this.parser.parse(info.getMessage().getText()));
				}
				
				this.process(message, info);
			}
			catch(Exception e)
			{
				LOGGER.error("Error while extracting metadata from:\n"+info.getMessage().getText(), e);
			}
		}
		
		// The same packet is returned whether or not extraction succeeded; any attributes were set
		// on its Information in place.
		return Collections.singletonList(information);
	}

	public List<InformationPacket<M>> serviceAction(List<InformationPacket<M>> informationList)
	{
		List<InformationPacket<M>> result = new ArrayList<>(informationList.size());

		// Each packet yields exactly one result, so the output keeps the input's size and order.
		for(InformationPacket<M> packet : informationList)
		{
			result.addAll(this.serviceAction(packet));
		}
		
		return result;
	}

	@Override
	public TransformServiceLogic<M,M> getLogic() throws ServiceLogic.ServiceLogicConstructionException
	{
		// Returns a copy rather than this instance, so each caller works on its own collections
		// and parser.
		return new JSONExtractorLogic<>(this);
	}

	public void setServiceName(String serviceName)
	{
		Objects.requireNonNull(serviceName, "Cannot configure XmlExtractorLogic with Service Name of NULL!");
		if(serviceName.isEmpty())
		{
			throw new IllegalArgumentException("Cannot configure XmlExtractorLogic with Empty Service Name!");
		}
		
		this.serviceName = serviceName;
	}
	
	public String getServiceName() {
		return this.serviceName;
	}
	
	public boolean cleanup()
	{
		// No-op
		return true;
	}
	
	private void extract(JSONNodeValue node, JSONObject doc, Information<M> information) throws Exception
	{	
		Set<String> nodesToFind = new HashSet<>(this.requiredFields);
		// The path is recompiled from the node's expression; if it matches nothing, read throws
		// and process logs the failure for this node only.
		JsonPath compiledExpression = node.getCompiledPath();
		
		// Process each type...
		switch(node.getNodeValueType())
		{
			// Any JSON number is accepted: a json-simple Long of 42 is stored as 42.0.
			case DOUBLE:
				double attrValue = ((Number) compiledExpression.read(doc, this.jsonPathConfig)).doubleValue();

				information.setAttribute(node.getAttributeName(), attrValue);
				break;
			
			// Fractional values are truncated by longValue, so 3.7 is stored as 3.
			case LONG:
				long longValue = ((Number) compiledExpression.read(doc, this.jsonPathConfig)).longValue();

				information.setAttribute(node.getAttributeName(), longValue);
				break;
			
			case BOOLEAN:
				// The cast requires a JSON boolean; any other value throws ClassCastException,
				// which process logs for this node.
				boolean booleanValue = (boolean) compiledExpression.read(doc, this.jsonPathConfig);

				information.setAttribute(node.getAttributeName(), booleanValue);
				break;
			
			// Date, Base64 and plain string values must be JSON strings and then pass
			// validateFormat, which may reject them with TypeConstraintException.
			case DATE:
			case BASE64:
			case STRING:
				String stringValue = (String) compiledExpression.read(doc, this.jsonPathConfig);

				information.setAttribute(node.getAttributeName(), node.validateFormat(stringValue));
				break;
				
			default:
				break;
		}
		
		nodesToFind.remove(node.getAttributeName());
		
		// Check to make sure all the required fields were set and report missing...
		if(!nodesToFind.isEmpty())
		{
			for(String s : nodesToFind)
			{
				LOGGER.error("Missing field " + s);
			}
		}
	}
	
	private void flag(JSONNodeValue node, JSONObject doc, Information<M> information) throws Exception
	{
		JsonPath compiledExpression = node.getCompiledPath();
		
		String flagName = node.getAttributeName();

		Object o;
		try
		{
			// A path that matches nothing is treated like a JSON null, so the flag becomes false.
			o = compiledExpression.read(doc, this.jsonPathConfig);
		}
		catch (PathNotFoundException e)
		{
			o = null;
		}

		LOGGER.info(String.valueOf(o));
		
		// Stores a Boolean: with path $.alarm, {"alarm":0} gives true, while a missing or null
		// alarm gives false.
		information.setAttribute(flagName, o!=null);
	}
	
	private void process(JSONObject doc, Information<M> information) throws Exception
	{
		// A document that fails a schema test is not extracted (an absent path throws PathNotFoundException)
		for(JsonPath schemaTest : this.schemaTests)
		{
			// A null result, or an empty list from an indefinite path, also fails; the exception
			// leaves process before any attribute is set, and serviceAction logs it.
			Object found = schemaTest.read(doc, this.jsonPathConfig);
			if(found == null || (found instanceof List && ((List<?>) found).isEmpty()))
			{
				throw new TypeConstraintException("Document fails schema test " + schemaTest.getPath());
			}
		}
		
		for(Map.Entry<String, JSONNodeValue> nodeEntry : this.nodeNameLut.entrySet())
		{
			JSONNodeValue node = nodeEntry.getValue();
			
			// Dispatch on the configured node action; a node that fails leaves the others to be processed
			try
			{
				switch(node.getAction())
				{
					case EXTRACT:
						extract(node, doc, information);
						break;
					
					case FLAG:
						flag(node, doc, information);
						break;
					
					default:
						break;
				}
			}
			catch(Exception e)
			{
				// Only the exception's string form is logged, without a stack trace, and
				// processing continues with the next node.
				LOGGER.error("Could not process attribute " + node.getAttributeName() + ": " + e);
			}
		}
	}
}
