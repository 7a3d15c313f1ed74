package afrl.phoenix.framework.logic;

import afrl.phoenix.core.Data;

/**
 * Specifies the core functionality that a service's business logic must support
 * in order to interact with an Engine.
 * <br><br>
 * 
 * The parameterized I{@link Data} type specifies a parameterized that takes in a DATA  value that may be used to create packets (e.g. POJO)
 * The parameterized O{@link Message} type specifies the packets output to channels/streams.
 *
 */
public interface ServiceLogic<I extends Data, O extends Data> {

	/**
	 * Injects the provided service name into the ServiceLogic. This service name will be utilized
	 * when creating any outgoing packet's metadata. This method must be called by the service or
	 * engine that is responsible for constructing the ServiceLogic instance.
	 * 
	 * @param serviceName - The name of the service that is utilizing this logic.
	 */
	void setServiceName(final String serviceName);
	
	/**
	 * "Clones" the current service logic object and returns the new copy - state does not need to be
	 * maintained but read-only configuration parameters should be (see below).  The
	 * new copy will only be used by a <em>single</em> engine; the
	 * previous logic objects themselves will not be shared between engines.
	 * 
	 * As long as the logic implementation (including any parameters) are <em>not</em> being
	 * shared between Service Engines, "this" copy may be returned.
	 *
	 * @return A new instance of the ServiceLogic that will be executed.  The returned
	 * 	logic must <em>not</em> be in the same underlying state as the
	 * 	current (i.e. "this") object unless the logic is thread
	 * 	safe (in which case it is okay to return "this").
	 * 
	 * 
	 * @throws ServiceLogicConstructionException if a new service logic instance cannot be created
	 */
	ServiceLogic<I,O> getLogic() throws ServiceLogicConstructionException;
	
	/**
	 * Prepares the logic for shutdown.
	 * Will be called once on each ServiceLogic instance immediately before the 
	 * service that instantiated it is shut down.  If the ServiceLogic instance needs to perform
	 * any cleanup actions (canceling threads, closing file handles, etc.) they should be 
	 * done in this method.
	 * 
	 * @return True if cleanup completed successfully, false if there were any issues.
	 */
	boolean cleanup();
	
	/**
	 * 
	 * ServiceLogicConstructionException is thrown when a logic implementation fails to be constructed.
	 */
	class ServiceLogicConstructionException extends Exception {
		
		/**
		 * Fixed serial version. Change it only when the serialized form of this exception changes.
		 */
		private static final long serialVersionUID = -7489001149878401094L; //NOPMD: numeric constant

		/**
		 * Use when no underlying exception caused the construction failure.
		 */
		public ServiceLogicConstructionException(final String message) {
			super(message);
		}

		/**
		 * Keeps the cause so its stack trace is reported along with the message.
		 */
		public ServiceLogicConstructionException(final String message, //NOPMD Throwable
				final Throwable t) {
			super(message, t);
		}

		/**
		 * The message is taken from the cause.
		 */
		public ServiceLogicConstructionException(final Throwable t) {
			super(t);
		}

	}
	
	/**
	 * Unchecked counterpart of ServiceLogicConstructionException, for logic failures raised where
	 * a method cannot declare a checked exception.
	 */
	class ServiceLogicRuntimeException extends RuntimeException {
		
		/**
		 * Fixed serial version. Change it only when the serialized form changes.
		 */
		private static final long serialVersionUID = -7128265887360320829L; //NOPMD: magic number

		public ServiceLogicRuntimeException(final String message) {
			super(message);
		}

		/**
		 * Keeps the cause so its stack trace is not lost.
		 */
		public ServiceLogicRuntimeException(final String message, //NOPMD Throwable
				final Throwable t) {
			super(message, t);
		}

		public ServiceLogicRuntimeException(final Throwable t) {
			super(t);
		}

	}
}
