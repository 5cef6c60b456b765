/*
 * Models a field of a class or interface and keeps a static registry keyed by owning class and
 * then by field name, so each pair has one JavaField. makeField creates and registers a field on
 * first request and returns the same object afterwards, getField and hasField only read the
 * registry, and the constructor hands each new field to its owner through addField. The access
 * modifier and static flag stay changeable through setters.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.AccessModifier;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.Field;
import bralazo.staticdata.Type;

import java.util.HashMap;
import java.util.Map;

public class JavaField implements Field {
	
	private static final Map<JavaClassOrInterface , Map<String , JavaField>> fieldMap =
		new HashMap<JavaClassOrInterface , Map<String , JavaField>>();
	
	/**
	 * For a class and name already seen, the existing field comes back untouched: the type,
	 * modifier and static flag passed in are ignored, so changes must go through setAccessModifier
	 * or setStatic.
	 */
	public static JavaField makeField(JavaClassOrInterface coi , String name , JavaType type , JavaAccessModifier modifier , boolean isStatic) {
		if (fieldMap.containsKey(coi)) {
			Map<String , JavaField> nameMap = fieldMap.get(coi);
			if (nameMap.containsKey(name)) {
				return nameMap.get(name);
			} else {
				JavaField field = new JavaField(coi , name , type , modifier , isStatic);
				nameMap.put(name , field);
				return field;
			}
		} else {
			Map<String , JavaField> nameMap = new HashMap<String , JavaField>();
			JavaField field = new JavaField(coi , name , type , modifier , isStatic);
			nameMap.put(name , field);
			fieldMap.put(coi , nameMap);
			return field;
		}
	}

	public static JavaField getField(JavaClassOrInterface coi , String name) {
		if (fieldMap.containsKey(coi)) {
			Map<String , JavaField> nameMap = fieldMap.get(coi);
			if (nameMap.containsKey(name)) {
				return nameMap.get(name);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static boolean hasField(JavaClassOrInterface coi, String name) {
		if (fieldMap.containsKey(coi)) {
			return fieldMap.get(coi).containsKey(name);
		} else {
			return false;
		}
	}
	
	private final String name;
	private final Type type;
	private AccessModifier accessModifier;
	private boolean isStatic;
	private final JavaClassOrInterface coi;
	private JavaField(JavaClassOrInterface coi , String name, Type type, AccessModifier access , boolean isStatic) {
		this.name = name;
		this.type = type;
		this.accessModifier = access;
		this.isStatic = isStatic;
		this.coi = coi;
		// Runs inside the constructor, so the owner receives the field before makeField has put it
		// in the name map.
		coi.addField(this);
	}

	@Override
	public Type getType() {
		return this.type;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isClassField() {
		return isStatic;
	}

	@Override
	public boolean isInstanceField() {
		return !isStatic;
	}

	@Override
	public AccessModifier getAccessModifier() {
		return this.accessModifier;
	}

	@Override
	public ClassData getBelongClass() {
		return this.coi;
	}

	public void setAccessModifier(AccessModifier accessModifier) {
		this.accessModifier = accessModifier;
	}
	
	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	@Override
	public String toString() {
		// Gives text such as "private int count" from the modifier name, the type text and the
		// field name.
		return new StringBuilder().append(this.accessModifier.getModifierName()).append(" ").append(this.type.toString()).append(" ").append(this.name).toString(); 
	}
}
