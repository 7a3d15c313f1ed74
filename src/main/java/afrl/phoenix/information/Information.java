package afrl.phoenix.information;

import afrl.phoenix.core.Data;
import afrl.phoenix.framework.AttributeValueRetriever;
import afrl.phoenix.framework.Entity;
import afrl.phoenix.information.messages.Message;

import java.util.UUID;

/**
 * Represents a piece of information
 * 
 */
public interface Information<M extends Message> extends AttributeValueRetriever, Entity, Data
{
	/**
	 * The UUID of the Information Message
	 * @return UUID
	 */
	public UUID getUUID();
	
	/**
	 * The Topic associated with the Message
	 * @return Topic String
	 */
	public String getTopic();
	
	/**
	 * Description field of this Message, currently the Message's MIME type
	 * @return MIME String
	 */
	public String getMIME();
	
	/**
	 * The format of the Message
	 * @return MessageFormat
	 */
	public String getMessageFormat();
	
	/**
	 * The Message Date in Milliseconds
	 * @return Message Date in Milliseconds
	 */
	public long getMessageDateMillis();
	
	/**
	 * The Message Date as an ISO8601 date
	 * @return Date
	 */
	public String getMessageDateISO8601();
	
	/**
	 * The Encapsulated Message Object
	 * @return Message
	 */
	public M getMessage();
    
    /**
     * Sets the attribute with provided value
     * @param name - name of attribute to set
     * @param value - to set attribute to
     * @return previous or default value
     */
    public String setAttribute(String name, String value);
    
    /**
     * Sets the attribute with provided value
     * @param name - name of attribute to set
     * @param value - to set attribute to
     * @return previous or default value
     */
    public long setAttribute(String name, long value);
    
    /**
     * Sets the attribute with provided value
     * @param name - name of attribute to set
     * @param value - to set attribute to
     * @return previous or default value
     */
    public double setAttribute(String name, double value);
    
    /**
     * Sets the attribute with provided value
     * @param name - name of attribute to set
     * @param value - to set attribute to
     * @return previous or default value
     */
    public boolean setAttribute(String name, boolean value);
    
    /**
     * Sets the attribute with provided value
     * @param name - name of attribute to set
     * @param value - to set attribute to, may be a byte array
     * @return previous or default value
     */
    public byte[] setAttribute(String name, byte[] value);
    
    /**
     * Remove specified attribute if it exists
     * @param attributeName - name of attribute to remove
     * @return true if attribute was removed, false otherwise
     */
    public boolean removeAttribute(String attributeName);
}
