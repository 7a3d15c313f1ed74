package afrl.phoenix.core;

/**
 * Sets the expiration either from an ISO 8601 string or from epoch milliseconds, matching
 * ExpiringElement's two getters.
 */
public interface ExpiringElementSetter {

	/**
	 * Sets the expiration date in ISO format
	 *
	 * @see ExpiringElement#getExpirationDateAsISO8601()
	 * @see MetadataConstants#EXPIRE_DATE
	 * @see ExpiringElement
	 */
	void setExpireDate(String iso8601);

	/**
	 * Sets the expiration date in milliseconds
	 *
	 * @param expireDate the number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 *
	 * @see ExpiringElement#getExpirationDateAsMilliseconds()
	 * @see MetadataConstants#EXPIRE_DATE
	 * @see ExpiringElement
	 */
	void setExpireDate(long expireDate);
}
