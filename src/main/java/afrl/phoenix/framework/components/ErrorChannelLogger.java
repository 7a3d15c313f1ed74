package afrl.phoenix.framework.components;

import afrl.phoenix.channel.DiscardingMemoryChannel;

import java.util.Objects;

/**
 * A convenience class for log messages being added onto the Error Channel reference
 *
 */
public final class ErrorChannelLogger {

	/**
	 * Separator between the fields of each entry, e.g. "12345 - Foo - disk full".
	 */
	private static final String LOG_BREAK = " - ";
	/**
	 * Null stands for "no channel", so comparing against this constant is a null check.
	 */
	public static final DiscardingMemoryChannel<String> NO_ERROR_CHANNEL = null;
	private final String			            nameOfClassBeingLogged;
	private final DiscardingMemoryChannel<String>	  errorChannel;

	/**
	 * Create a logging instance that will add entries to the error channel.
	 * @param classBeingLogged - A reference to the class being logged (for logging entry labeling)
	 * @param errorChannel - A reference to the System's Error Channel, if null log messages will not be forwarded anywhere.
	 */
	public ErrorChannelLogger(final Class<?> classBeingLogged, final DiscardingMemoryChannel<String> errorChannel) {
		Objects.requireNonNull(classBeingLogged, "Class being logged cannot be NULL!");
		this.nameOfClassBeingLogged = classBeingLogged.getSimpleName();
		this.errorChannel = errorChannel;
	}

	/**
	 * Log a error message on to the error channel.
	 * @param errorMessage - An error message describing the error.
	 */
	public void log(final String errorMessage) {
		if(this.errorChannel != NO_ERROR_CHANNEL) {
			try {
				// Offer may block and be interrupted. The message is then dropped, and the
				// interrupt flag is restored so callers can still see it.
				this.errorChannel.offer((Long.toString(System.currentTimeMillis()) + LOG_BREAK +
						this.nameOfClassBeingLogged + LOG_BREAK +
						errorMessage));
			} catch (InterruptedException e) {
				//NOTE: Something really bad must be happening if this is being interrupted so
				//we want to make sure to save the interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}

	public DiscardingMemoryChannel<String> getChannel() {
		return this.errorChannel;
	}

}
