package afrl.phoenix.core;

/**
 * Exposes one expiration instant in two forms: an ISO 8601 string and epoch milliseconds.
 */
public interface ExpiringElement {

	/**
	 * JSON String representation of expiration date in ISO format
	 *
	 * @see #getExpirationDateAsMilliseconds()
	 * @see MetadataConstants#EXPIRE_DATE
	 */
	public String getExpirationDateAsISO8601();

	/**
	 * Number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 *
	 * @see #getExpirationDateAsISO8601()
	 * @see MetadataConstants#EXPIRE_DATE
	 */
	public long getExpirationDateAsMilliseconds();
}
