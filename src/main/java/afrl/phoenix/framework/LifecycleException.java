package afrl.phoenix.framework;

/**
 * Thrown when a service or one of its managers cannot change its lifecycle
 * state (start, stop, shutdown).
 *
 */
public class LifecycleException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LifecycleException(final String message)
	{
		super(message);
	}

	public LifecycleException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
