package afrl.phoenix.core;

import java.io.IOException;
import java.io.Writer;

import org.json.simple.JSONAware;
import org.json.simple.JSONStreamAware;
import org.msgpack.core.MessagePacker;

/**
 * Anything Phoenix moves between services: messages, information, packets,
 * subscriptions, queries and configurations. Each one is bound to JSON and to
 * MessagePack.
 *
 */
public interface Data extends JSONAware, JSONStreamAware
{
	/**
	 * @return an estimate of the bytes this object holds in memory.
	 */
	public int estimateMemoryFootprintInBytes();

	/**
	 * @return the byte representation of this object.
	 */
	public byte[] getBytes();

	/**
	 * Writes this object to a MessagePack stream.
	 *
	 * @param packer the MessagePack stream to write to.
	 */
	public void writeMsgPack(MessagePacker packer);

	/**
	 * With this default, implementations only need toJSONString(); the streamed and in-memory JSON
	 * are then the same text.
	 */
	@Override
	public default void writeJSONString(final Writer out) throws IOException
	{
		out.write(toJSONString());
	}

	/**
	 * Thrown when an object cannot be bound to or from one of its
	 * representations.
	 */
	public static class DataBindingException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public DataBindingException(final String message)
		{
			super(message);
		}

		public DataBindingException(final String message, final Throwable cause)
		{
			super(message, cause);
		}
	}
}
