package bralazo.staticdata;

import bralazo.LanguageType;
import bralazo.staticdata.java.JavaStaticDataAccessor;

/**
 * StaticDataAccessor acts as the front end for the static analysis framework. It is used to utilize and access the current static data.
 */

public abstract class StaticDataAccessor {
	

	/**
	 * @param type language of the static data
	 * @return the accessor for the language, or null if the language is not supported
	 */
	public static StaticDataAccessor getLanguageAccessor(LanguageType type){
		// Only Java is supported. Every other LanguageType, and null, yields null, so callers must
		// check the result.
		if(type==LanguageType.JAVA){
			return JavaStaticDataAccessor.getInstance();
		}
	
		return null;
	}
	
	public abstract ClassData makeClassData(String fullName);


	public abstract ClassData getClassData(String fullName);


	public abstract boolean hasClassData(String fullName);

	
	public abstract MethodData makeMethodData(ClassData belongClass, String shortName, Type returnType, Type[] argumentTypes, boolean isStatic, AccessModifier basicModifier);


	public abstract Field makeField(ClassData belongClass, String name, Type type, boolean isClassField, AccessModifier basicModifier);
	
}
