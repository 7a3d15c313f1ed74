/*
 * Holds one configured extraction rule: a JsonPath expression, the attribute name to store under,
 * whether to extract a value or flag its presence, the expected value type, a required flag and an
 * optional regular expression. validateFormat checks a string value against the type and, for
 * STRING, against forbidden characters and the pattern, returning the value unchanged when it
 * passes.
 */
package afrl.phoenix.messaging.json;

import afrl.phoenix.util.TerminationTimeHelper;

import com.jayway.jsonpath.JsonPath;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.bind.TypeConstraintException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSONNodeValue is a utility wrapper class that is information required process
 * a JSON node containing the JsonPath for relevant field, type information, and 
 * requirements.
 */
public final class JSONNodeValue
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JSONNodeValue.class);
	
	public static final String CLASS = "CLASS";
	
	/**
	 * Keys of one entry in the extractor configuration's nodes array.
	 */
	public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	public static final String EXPRESSION = "EXPRESSION";
	public static final String ACTION = "ACTION";
	public static final String VALUE_TYPE = "VALUE_TYPE";
	public static final String REQUIRED = "REQUIRED";
	public static final String VALUE_PATTERN_NAME = "VALUE_PATTERN_NAME";
	
	public enum NodeValueAction 
	{
		EXTRACT,
		FLAG
	}
	
	public static enum NodeValueType
	{
		LONG,	
		DATE, 	// Stored as String
		DOUBLE,	
		STRING,
		BASE64,
		BOOLEAN
	}
	private NodeValueAction action;
	
	public NodeValueType nodeValueType;
	
	private boolean required;
	
	// Optional pattern that STRING values must match
	private Pattern valueRegEx = null;
	
	private String expression;
	
	private String attributeName;
	
	/**
	 * Matches a double-quote character anywhere in a value; a STRING value containing one is
	 * rejected.
	 */
	private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[\\\"]");
	
	public JSONNodeValue(String attributeName, String expression, NodeValueAction action, NodeValueType nodeValueType, boolean required, Pattern valueRegEx)
	{
		// Only the expression is checked; attribute name, action and type may be null, and the
		// path is not compiled until getCompiledPath.
		Objects.requireNonNull(expression, "Attribute expression not allowed to be NULL!");
		if(expression.isEmpty())
		{
			throw new IllegalArgumentException("Attribute expression not allowed to be Empty!");
		}
		
		this.action = action;
		this.expression = expression;
		this.nodeValueType = nodeValueType;
		this.required = required;
		this.valueRegEx = valueRegEx;
		this.attributeName = attributeName;
	}
	
	public NodeValueAction getAction()
	{
		return this.action;
	}
	
	public String validateFormat(String value) throws TypeConstraintException
	{
		// Check required null-value constraint.
		 if(value == null && this.required)
		 {
			 throw new TypeConstraintException("A required field cannot be NULL!");
		 }
		 
		 // Process each type... RegEx manipulation available only for String...
		switch(this.nodeValueType)
		{
			// The numeric cases parse only to validate and return the original text, so "12"
			// passes for LONG while "1.5" throws.
			case LONG:
				try
				{
					Long.parseLong(value);
					return value;
				}
				catch(Exception e)
				{
					throw new TypeConstraintException("LONG field type for attribute name " + this.attributeName + " could not be parsed!", e);
				}
				
			case BOOLEAN:
				try
				{
					Boolean.parseBoolean(value);
					return value;
				}
				catch(Exception e)
				{
					throw new TypeConstraintException("BOOLEAN field type for attribute name " + this.attributeName + " could not be parsed!", e);
				}
				
			case DOUBLE:
				try
				{
					Double.parseDouble(value);
					return value;
				}
				catch(Exception e)
				{
					throw new TypeConstraintException("DOUBLE field type for attribute name " + this.attributeName + " could not be parsed!", e);
				}
				
			case DATE:
				try
				{
					// Validity is decided by TerminationTimeHelper; the three listed exception
					// types become TypeConstraintException, and any other exception propagates.
					TerminationTimeHelper.getGregorianTime(value);
					return value;
				}
				catch(IllegalArgumentException | UnsupportedOperationException | IllegalStateException e)
				{
					throw new TypeConstraintException("DATE field type for attribute name " + this.attributeName + " could not be validated!", e);
				}
			
			case STRING:
				
				boolean hasIllegalCharacters = ILLEGAL_CHARS_PATTERN.matcher(value).find();
				
				if(hasIllegalCharacters)
		        {
					throw new TypeConstraintException("STRING field type for attribute name " + this.attributeName + " contains Illegal Characters!");
		        }
				else
				{
					// matches requires the whole value to fit: with pattern [A-Z]{3}, "ABC" passes
					// while "ABCD" is logged and rejected.
					if(this.valueRegEx!=null)
					{
						if(!this.valueRegEx.matcher(value).matches())
						{
							LOGGER.error("value " + value + " on attribute " + this.attributeName + " violates regexp " + valueRegEx.pattern());
							throw new TypeConstraintException("STRING field type for attribute name " + this.attributeName + " does not conform to required values!");
						}
					}
				}
				
				return value;
				
			// Base64 content is returned without any check.
			case BASE64:
				return value;

			default:
				// Do nothing
				break;
		}
		
		// Reached only for a type with no case above.
		return null;
	}

	/**
	 * @return the nodeValueType
	 */
	public NodeValueType getNodeValueType()
	{
		return this.nodeValueType;
	}

	/**
	 * @return the required flag
	 */
	public boolean isRequired()
	{
		return this.required;
	}

	public JsonPath getCompiledPath() {
		// A new JsonPath is compiled on every call, so an invalid expression surfaces here rather
		// than in the constructor.
		return JsonPath.compile(this.expression);
	}

	/**
	 * @return the attributeName
	 */
	public String getAttributeName()
	{
		return this.attributeName;
	}
	
	/**
	 * @return the valueRegEx
	 */
	public Pattern getValueRegEx()
	{
		return valueRegEx;
	}
}
