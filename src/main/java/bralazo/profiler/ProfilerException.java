package bralazo.profiler;

/**
 * Thrown by Profiler.profile when a run cannot be set up, executed or collected. The message is
 * shown to the user as it is.
 */
public class ProfilerException extends Exception {

	private static final long serialVersionUID = 5830185226327612465L;

	public ProfilerException(String message) {
		super(message);
	}
}
