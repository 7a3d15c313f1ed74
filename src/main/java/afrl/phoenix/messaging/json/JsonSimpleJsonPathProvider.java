/*
 * Adapts JsonPath to json-simple: documents are parsed into JSONObject and JSONArray values, new
 * containers are created as those types, and output is rendered with JSONValue, so JsonPath can
 * query json-simple objects directly. Parse failures surface as JsonPath's InvalidJsonException.
 */
package afrl.phoenix.messaging.json;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.Mode;
import com.jayway.jsonpath.spi.impl.AbstractJsonProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The Class JsonSimpleJsonPathProvider is the JsonPath JsonProvider
 * implementation used to integrate with the json-simple JSON library.
 */
public final class JsonSimpleJsonPathProvider extends AbstractJsonProvider implements JsonProvider
{
	private final Mode mode;

    public JsonSimpleJsonPathProvider() {
        this(Mode.SLACK);
    }

    public JsonSimpleJsonPathProvider(Mode mode) {
        this.mode = mode;
    }

	public Iterable<?> createArray()
	{
		return new JSONArray();
	}

	public Object createMap()
	{
		
		return new JSONObject();
	}

	public Mode getMode()
	{
		return this.mode;
	}

	public Object parse(String obj) throws InvalidJsonException
	{
		try
		{
			return (new JSONParser()).parse(obj);
		}
		catch (ParseException e)
		{
			throw new InvalidJsonException(e);
		}
	}

	/**
	 * Unlike the String overload, any exception is wrapped here, including an IOException from the
	 * reader.
	 */
	public Object parse(Reader obj) throws InvalidJsonException
	{
		try
		{
			return (new JSONParser()).parse(obj);
		}
		catch (Exception e)
		{
			throw new InvalidJsonException(e);
		}
	}

	public Object parse(InputStream obj) throws InvalidJsonException
	{
		try
		{
			// Stream bytes are decoded as UTF-8, whatever the platform default.
			return (new JSONParser()).parse(new InputStreamReader(obj, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new InvalidJsonException(e);
		}
	}

	public String toJson(Object obj)
	{
		return JSONValue.toJSONString(obj);
	}
}
