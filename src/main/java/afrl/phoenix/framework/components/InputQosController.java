package afrl.phoenix.framework.components;

/**
 * Interface for input quality of service configuration.
 * 
 *
 */
public interface InputQosController {

	/**
	 * enables enforcement of input Quality of Service (QoS) parameters on
	 * received Information Packets.
	 * 
	 * @param enable
	 *            true to enable enforcement, false to disable.
	 */
	void setEnableInputQosEnforcement(boolean enable);

	/**
	 * Attempts to set the supplied quality of service parameter with the
	 * supplied value.
	 * 
	 * @param parameterName
	 *            - String name of the QoS parameter to set.
	 * @param parameterValue
	 *            - String value of the QoS parameter to set.
	 */
	void setInputQosParameter(String parameterName, String parameterValue);

	/**
	 * Report on the currently configured quality of service parameters.
	 * 
	 * @return - string value of the parameter specified.
	 */
	String getInputQosParameter(String parameterName);

	/**
	 * Report on the currently configured quality of service parameters.
	 * 
	 * @return String containing the configured Quality of Service parameters.
	 */
	String getInputQosParameterReport();

	/**
	 * Reports the state last set through setEnableInputQosEnforcement: true while received packets
	 * are checked against the configured parameters.
	 */
	boolean isEnableInputQosEnforcement();

}
