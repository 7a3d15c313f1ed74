/*
 * A thin wrapper over java.util.Base64's standard encoder and decoder. decode throws
 * IllegalArgumentException for characters outside that alphabet.
 */
package afrl.phoenix.util;

/**
 * Standard Base64 encoding of binary data.
 *
 */
public final class Base64
{
	private Base64()
	{
	}

	public static String encode(final byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(final String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
