package bralazo.staticdata;

/**
 * 
 * IllegalStaticDataConditionException is thrown by the static analysis data 
 * provider at any point when the basic analysis constraints 
 * are violated.
 */

public class IllegalStaticDataConditionException extends RuntimeException {

	/**
	 * Unchecked, since it extends RuntimeException, so methods listing it in throws clauses do not
	 * force callers to catch it.
	 */
	private static final long serialVersionUID = -3751906730605559276L;

	/**
	 * Constructs an IllegalStaticDataConditionException with no detail message.
	 */
	public IllegalStaticDataConditionException(){
		super();
	}
	
    /**
     * Constructs an IllegalStaticDataConditionException with the specified detail message.
     * @param message
     */
	public IllegalStaticDataConditionException(String message){
		super(message);
	}
	
}
