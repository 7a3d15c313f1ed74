package afrl.phoenix.framework.managers;

/**
 * Interface for Service's PreceptManager requirements. The PreceptManager is
 * responsible for managing PhoenixPrecept embedded documents inside of Service
 * ESBs and exposing them for use.
 *
 */
public interface PreceptManager extends ServiceManager {

	/**
	 * Returns Preceptsdocument loaded by the entity. May be empty.
	 *
	 * @return - String containing the body of the XML document that contains
	 *         precepts.
	 */
	String getPreceptsDocument();

	/**
	 * Enables or disables Precept enforcement.
	 *
	 * @param enable
	 *            - True to enable precept enforcement, false to disable.
	 */
	void setPreceptsEnabled(boolean enable);

	/**
	 * Indicates if Precept enforcement is currently being evaluated.
	 *
	 * @return - True if precepts are being enforced, otherwise false.
	 */
	boolean isPreceptsEnabled();

	/**
	 * Archives and active precepts. Stores a snapshot of the state related to
	 * the precepts.
	 *
	 * @return - True if state successfully archived, otherwise false.
	 */
	boolean archivePrecepts();

	/**
	 * Applies the last archived state for precepts back to this precept
	 * manager.
	 *
	 * @return - True if state successfully retrieved, otherwise false.
	 */
	boolean retrievePreceptsFromArchive();

	/**
	 * Indicates to caller that a state change has occurred within this object.
	 *
	 * @return String - The uuid of the state, useful for external checking of
	 *         state.
	 */
	String getStateIdentifier();

}
