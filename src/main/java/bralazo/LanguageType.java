package bralazo;

/**
 * UNKNOWN is the value for a language other than JAVA.
 */
public enum LanguageType
{
	/**
	 * 未知の言語
	 */
	UNKNOWN,

	/**
	 * Java
	 */
	JAVA,
}
