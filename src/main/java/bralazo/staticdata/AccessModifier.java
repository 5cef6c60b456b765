package bralazo.staticdata;

/**
 * AccessModifier defines modifiers indicating the accessible scope of a method or field: public, protected, private, or default package. 
 */

public interface AccessModifier extends Modifier {
	
}
