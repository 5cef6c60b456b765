package bralazo.staticdata;

/**
 * StaticDataBuilder is the interface that must be implemented for each language to build static analized information.
 *
 */

public interface StaticDataBuilder {

	/**
	 * @return
	 * Obtain language specific classData information. Return true in success.
	 */
	public boolean buildClassData(ClassData classData);
	
	/**
	 * @return
	 * Obtain language specific methodData information. Return true in success.
	 */
	public boolean buildMethodData(MethodData methodData);

}
