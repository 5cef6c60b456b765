/*
 * Keeps one process-wide registry, a map from each JavaPackage to a COIMap, that files every
 * class-or-interface object by simple name into one of three sub-maps: known class, known
 * interface, or still undecided. Static factories look up or create entries, and when asked for a
 * class or interface they promote an undecided entry with toClass or toInterface. Those calls
 * change the type field and move the entry between sub-maps. Instance methods record the hierarchy
 * in both directions: addSuperClass and addSubClass call each other, and contains checks stop the
 * recursion. Adding a method, or a new supertype, triggers override resolution in JavaMethod.
 */
package bralazo.staticdata.java.data;

import bralazo.staticdata.ClassData;
import bralazo.staticdata.Field;
import bralazo.staticdata.IllegalStaticDataConditionException;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class provide a object to represent
 * static data of a class/interface.  These 
 * are managed in a container of all package of 
 * the Java classes referred in a target application.
 * This also provide the static relation (hierarchy) 
 * of the represented classes.
 */
public class JavaClassOrInterface implements ReferenceType, ClassData{
	
	/*
	 * About type of instance of this class. 
	 */
	private static final int UNDECIDED = 0;
	/**
	 * The type field holds one of these three values; UNDECIDED lets a name be registered before
	 * anything shows whether it is a class or an interface.
	 */
	private static final int CLASS = 1;
	private static final int INTERFACE = 2;
	
	/**
	 * Map over three HashMaps for one package, keyed by simple name; put picks the sub-map from
	 * the value's current type, so after a type change moveToClassMap or moveToInterfaceMap must
	 * run to keep typed lookups working. keySet, values and entrySet return fresh HashSet copies,
	 * so changes to them never reach the maps, while the per-kind views return the backing views.
	 */
	private static class COIMap implements Map<String, JavaClassOrInterface>{
		
		private final Map<String, JavaClassOrInterface> classMap = new HashMap<String, JavaClassOrInterface>();
		private final Map<String, JavaClassOrInterface> interfaceMap = new HashMap<String, JavaClassOrInterface>();
		private final Map<String, JavaClassOrInterface> undecidedMap = new HashMap<String, JavaClassOrInterface>();
		
		
		public int size() {
			// Counts one entry per name only while each name sits in a single sub-map.
			return classMap.size() + interfaceMap.size() + undecidedMap.size();
		}
		
		public int getClassNum(){ return classMap.size(); }
		public int getInterfaceNum(){ return interfaceMap.size(); }
		public int getUndecidedNum(){ return undecidedMap.size(); }
		
		public boolean isEmpty() {
			if(classMap.isEmpty() && interfaceMap.isEmpty() && undecidedMap.isEmpty()){
				return true;
			}else{
				return false;
			}
		}
		
		public boolean classIsEmpty(){ return classMap.isEmpty(); }
		public boolean interfaceIsEmpty(){ return interfaceMap.isEmpty(); }
		public boolean undecidedIsEmpty(){ return undecidedMap.isEmpty(); }
		
		
		public boolean containsKey(Object key) {
			if(classMap.containsKey(key)){
				return true;
			}else if(interfaceMap.containsKey(key)){
				return true;
			}else if(undecidedMap.containsKey(key)){
				return true;
			}else{
				return false;
			}
		}
		
		public boolean containsClassKey(Object key){ return classMap.containsKey(key); }
		public boolean containsInterfaceKey(Object key){ return interfaceMap.containsKey(key); }
		public boolean containsUndecidedKey(Object key){ return undecidedMap.containsKey(key); }


		public boolean containsValue(Object value) {
			if(classMap.containsValue(value)){
				return true;
			}else if(interfaceMap.containsValue(value)){
				return true;
			}else if(undecidedMap.containsValue(value)){
				return true;
			}else{
				return false;
			}
		}
		
		public boolean containsClassValue(Object value){ return classMap.containsValue(value); }
		public boolean containsInterfaceValue(Object value){ return interfaceMap.containsValue(value); }
		public boolean containsUndecidedValue(Object value){ return undecidedMap.containsValue(value); }

		
		/**
		 * Searches the class, interface and undecided maps in that order; null when the name is in
		 * none of them.
		 */
		public JavaClassOrInterface get(Object name) {
			if(classMap.containsKey(name)){
				return classMap.get(name);
			}else if(interfaceMap.containsKey(name)){
				return interfaceMap.get(name);
			}else if(undecidedMap.containsKey(name)){
				return undecidedMap.get(name);
			}else{
				return null;
			}
		}
		
		/**
		 * Overloads Object.getClass() by taking a key; looks only in the class sub-map, and the
		 * null it returns for other names is what lets makeClass fall back to the undecided map.
		 */
		public JavaClassOrInterface getClass(Object key){
			if(classMap.containsKey(key)){
				return classMap.get(key);
			}else{
				return null;
			}
		}
		
		public JavaClassOrInterface getInterface(Object key){
			if(interfaceMap.containsKey(key)){
				return interfaceMap.get(key);
			}else{
				return null;
			}
		}

		
		public JavaClassOrInterface getUndecided(Object key){
			if(undecidedMap.containsKey(key)){
				return undecidedMap.get(key);
			}else{
				return null;
			}
		}
		

		/**
		 * Dispatches on coi's current type, so coi must be non-null; the returned previous value
		 * comes from the chosen sub-map only.
		 */
		public JavaClassOrInterface put(String name, JavaClassOrInterface coi) {
			if(coi.isClass()){
				return classMap.put(name, coi);
			}else if(coi.isInterface()){
				return interfaceMap.put(name, coi);
			}else{
				return undecidedMap.put(name, coi);
			}
		}

		public JavaClassOrInterface remove(Object name) {
			if(classMap.containsKey(name)){
				return classMap.remove(name);
			}else if(interfaceMap.containsKey(name)){
				return interfaceMap.remove(name);
			}else if(undecidedMap.containsKey(name)){
				return undecidedMap.remove(name);
			}else{
				return null;
			}
		}

		/**
		 * Routes every source entry through put, so each value is filed by its own type rather
		 * than by where it sat in the source.
		 */
		public void putAll(Map<? extends String, ? extends JavaClassOrInterface> source) {
			for(String key : source.keySet()){
				JavaClassOrInterface value = source.get(key);
				this.put(key, value);
			}
		}

		
		public void clear() {
			classMap.clear();
			interfaceMap.clear();
			undecidedMap.clear();
		}


		public Set<String> keySet() {
			Set<String> result = new HashSet<String>();
			result.addAll(classMap.keySet());
			result.addAll(interfaceMap.keySet());
			result.addAll(undecidedMap.keySet());
			return result;
		}
		
		public Set<String> classKeySet(){ return classMap.keySet(); }
		public Set<String> interfaceKeySet(){ return interfaceMap.keySet(); }
		public Set<String> undecidedKeySet(){ return undecidedMap.keySet(); }


		
		/**
		 * Collected into a HashSet, so one object stored under several keys appears once.
		 */
		public Collection<JavaClassOrInterface> values() {
			Collection<JavaClassOrInterface> result = new HashSet<JavaClassOrInterface>();
			result.addAll(classMap.values());
			result.addAll(interfaceMap.values());
			result.addAll(undecidedMap.values());
			return result;
		}
		
		public Collection<JavaClassOrInterface> classValues(){ return classMap.values(); }
		public Collection<JavaClassOrInterface> interfaceValues(){ return interfaceMap.values(); }
		public Collection<JavaClassOrInterface> undecidedValues(){ return undecidedMap.values(); }

		
		public Set<Entry<String, JavaClassOrInterface>> entrySet() {
			Set<Map.Entry<String, JavaClassOrInterface>> result 
			= new HashSet<Map.Entry<String, JavaClassOrInterface>>();
			result.addAll(classMap.entrySet());
			result.addAll(interfaceMap.entrySet());
			result.addAll(undecidedMap.entrySet());
			return result;
		}
		
		public Set<Entry<String, JavaClassOrInterface>> classEntrySet(){ return classMap.entrySet(); }
		public Set<Entry<String, JavaClassOrInterface>> interfaceEntrySet(){ return interfaceMap.entrySet(); } 
		public Set<Entry<String, JavaClassOrInterface>> undecidedEntrySet(){ return undecidedMap.entrySet(); }
		
		
		/**
		 * Already a class returns true; a name filed as an interface is a contradiction and
		 * throws; otherwise the undecided entry is taken out and refiled as a class.
		 */
		private boolean moveToClassMap(String key) throws IllegalStaticDataConditionException{
			if(classMap.containsKey(key)){
				return true;
			}else if(interfaceMap.containsKey(key)){
				throw new IllegalStaticDataConditionException
				("interface " + key + " is decided to class.");
			}else{
				JavaClassOrInterface coi = undecidedMap.get(key);
				undecidedMap.remove(key);
				classMap.put(key, coi);
				return true;
			}
		}

		
		
		/**
		 * Mirror of moveToClassMap: throws for a name filed as a class and refiles an undecided
		 * entry as an interface.
		 */
		private boolean moveToInterfaceMap(String key) throws IllegalStaticDataConditionException{
			if(classMap.containsKey(key)){
				throw new IllegalStaticDataConditionException
				("class " + key + " is decided as interface.");
			}else if(interfaceMap.containsKey(key)){
				return true;
			}else{
				JavaClassOrInterface coi = undecidedMap.get(key);
				undecidedMap.remove(key);
				interfaceMap.put(key, coi);
				return true;
			}
		}

	}
	//static storages.
	private static final Map<JavaPackage, Map<String, JavaClassOrInterface>> packages 
	= new HashMap<JavaPackage, Map<String, JavaClassOrInterface>>();
	
	
	//instance fields.
	private final String name;
	/**
	 * Package name and simple name joined by a dot, or the simple name alone in the unnamed
	 * package.
	 */
	private final String fullName;
	/**
	 * JVM descriptor form of fullName, built in the constructor.
	 */
	private final String simpleJavaTypeName;
	private final JavaPackage pack;
	/**
	 * Not final because toClass and toInterface rewrite it after construction.
	 */
	private int type;
	
	/**
	 * The six relation sets mirror each other: adding a to b's superClasses, superInterfaces or
	 * implementInterfaces makes addSuperClass call addSubClass, which puts b into a's subClasses,
	 * subInterfaces or implementers.
	 */
	private final Set<JavaClassOrInterface> subClasses = new HashSet<JavaClassOrInterface>();
	private final Set<JavaClassOrInterface> superClasses = new HashSet<JavaClassOrInterface>();
	private final Set<JavaClassOrInterface> subInterfaces = new HashSet<JavaClassOrInterface>();
	private final Set<JavaClassOrInterface> superInterfaces = new HashSet<JavaClassOrInterface>();
	private final Set<JavaClassOrInterface> implementInterfaces = new HashSet<JavaClassOrInterface>();
	private final Set<JavaClassOrInterface> implementers = new HashSet<JavaClassOrInterface>();
	private final Set<JavaMethod> methods = new HashSet<JavaMethod>();
	/**
	 * Groups overloads by method name; every method here is also in methods.
	 */
	private final Map<String, Set<JavaMethod>> methodMap = new HashMap<String, Set<JavaMethod>>();
	private final Set<Field> fields = new HashSet<Field>();
	private final Set<JavaMethod>innerClasses = new HashSet<JavaMethod>();
	
	
	/**
	 * @param pack which this class is generated in.
	 * @param name of this class within the package.
	 * @param type UNDECIDED, CLASS or INTERFACE.
	 */
	protected JavaClassOrInterface(JavaPackage pack, String name, int type){
		// Callers must already have put a map for pack into packages, because the constructor ends
		// by registering itself through packages.get(pack); each factory stores the COIMap before
		// calling new for this reason.
		this.pack = pack;
		this.name = name.intern();
		this.type = type;
		// An empty package name means the unnamed package; otherwise package p.q and name R give
		// p.q.R.
		if(pack.getName().length() == 0){
			this.fullName = name.intern();
		}else{
			this.fullName = (pack.getName() + '.' + name).intern();
		}
		// For fullName p.q.R this yields Lp/q/R;.
		simpleJavaTypeName = ("L" + this.fullName.replace('.', '/') + ";");
		simpleJavaTypeName.intern();
		
		//Register this class to static storage.
		packages.get(pack).put(name, this);
	}
	
	/**
	 * Returns any existing entry whatever its type, otherwise creates an UNDECIDED one, creating
	 * the package's COIMap first if needed.
	 */
	public static JavaClassOrInterface makeClassOrInterface(JavaPackage pack, String name){
		if(packages.containsKey(pack)){
			Map<String, JavaClassOrInterface> map = packages.get(pack);
			if(map.containsKey(name)){
				return map.get(name);
			}else{
				JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, name, UNDECIDED);
				map.put(name, newCOI);
				return newCOI;
			}
		}else{
			Map<String, JavaClassOrInterface> newMap = new COIMap();
			packages.put(pack, newMap);
			JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, name, UNDECIDED);
			newMap.put(name, newCOI);
			return newCOI;
		}
	}
	
	/**
	 * Pure lookup: null for an unknown package or name, and nothing is created.
	 */
	public static JavaClassOrInterface getClassOrInterface(JavaPackage pack, String name){
		if(packages.containsKey(pack)){
			Map<String, JavaClassOrInterface> map = packages.get(pack);
			if(map.containsKey(name)){
				return map.get(name);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * An existing class is returned as is, an undecided entry is promoted with toClass, and a name
	 * already filed as an interface yields null; an unknown name gets a new CLASS entry.
	 */
	public static JavaClassOrInterface makeClass(JavaPackage pack, String className)
	throws IllegalStaticDataConditionException{
		if(packages.containsKey(pack)){
			// The cast holds because every map stored in packages is created as a COIMap by these
			// factories.
			COIMap map = (COIMap) packages.get(pack);
			if(map.containsKey(className)){
				JavaClassOrInterface coi = map.getClass(className);
				if(coi == null){
					coi = map.getUndecided(className);
					if(coi == null){
						return null;
					}else{
						coi.toClass();
						return coi;
					}
				}else{
					return coi;
				}
			}else{
				JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, className, CLASS);
				map.put(className, newCOI);
				return newCOI;
			}
		}else{
			Map<String, JavaClassOrInterface> newMap = new COIMap();
			packages.put(pack, newMap);
			JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, className, CLASS);
			newMap.put(className, newCOI);
			return newCOI;
		}
	}
	
	/**
	 * Like makeClass but never creates; note that finding an undecided entry still promotes it to
	 * a class, so a lookup can change state.
	 */
	public static JavaClassOrInterface getClass(JavaPackage pack, String className)
	throws IllegalStaticDataConditionException{
		if(packages.containsKey(pack)){
			COIMap map = (COIMap) packages.get(pack);
			if(map.containsKey(className)){
				JavaClassOrInterface coi = map.getClass(className);
				if(coi == null){
					coi = map.getUndecided(className);
					if(coi == null){
						return null;
					}else{
						coi.toClass();
						return coi;
					}
				}else{
					return coi;
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Mirror of makeClass for interfaces; promotion goes through toInterface, which also rewires
	 * the entry's relation sets.
	 */
	public static JavaClassOrInterface makeInterface(JavaPackage pack, String interfaceName)
	throws IllegalStaticDataConditionException{
		if(packages.containsKey(pack)){
			COIMap map = (COIMap) packages.get(pack);
			if(map.containsKey(interfaceName)){
				JavaClassOrInterface coi = map.getInterface(interfaceName);
				if(coi == null){
					coi = map.getUndecided(interfaceName);
					if(coi == null){
						return null;
					}else{
						coi.toInterface();
						return coi;
					}
				}else{
					return coi;
				}
			}else{
				JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, interfaceName, INTERFACE);
				map.put(interfaceName, newCOI);
				return newCOI;
			}
		}else{
			Map<String, JavaClassOrInterface> newMap = new COIMap();
			packages.put(pack, newMap);
			JavaClassOrInterface newCOI = new JavaClassOrInterface(pack, interfaceName, INTERFACE);
			newMap.put(interfaceName, newCOI);
			return newCOI;
		}
	}
	
	/**
	 * Lookup without creation, but an undecided entry found here is promoted to an interface.
	 */
	public static JavaClassOrInterface getInterface(JavaPackage pack, String interfaceName)
	throws IllegalStaticDataConditionException{
		if(packages.containsKey(pack)){
			COIMap map = (COIMap) packages.get(pack);
			if(map.containsKey(interfaceName)){
				JavaClassOrInterface coi = map.getInterface(interfaceName);
				if(coi == null){
					coi = map.getUndecided(interfaceName);
					if(coi == null){
						return null;
					}else{
						coi.toInterface();
						return coi;
					}
				}else{
					return coi;
				}
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * Zero for a package that has never been registered.
	 */
	public static int getInterfaceNum(JavaPackage pack){
		if(packages.containsKey(pack)){
			return ((COIMap) packages.get(pack)).getInterfaceNum();
		}else{
			return 0;
		}
	}
	
	public static int getAllInterfaceNum(){
		int sum = 0;
		for(JavaPackage pack : packages.keySet()){
			sum += JavaClassOrInterface.getInterfaceNum(pack);
		}
		return sum;
	}
	
	public static int getClassNum(JavaPackage pack){
		if(packages.containsKey(pack)){
			return ((COIMap) packages.get(pack)).getClassNum();
		}else{
			return 0;
		}
	}
	
	public static int getAllClassNum(){
		int sum = 0;
		for(JavaPackage pack : packages.keySet()){
			sum += JavaClassOrInterface.getClassNum(pack);
		}
		return sum;
	}
	
	/**
	 * Includes undecided entries, so it can exceed the sum of getClassNum and getInterfaceNum.
	 */
	public static int getClassOrInterfaceNum(JavaPackage pack){
		if(packages.containsKey(pack)){
			return packages.get(pack).size();
		}else{
			return 0;
		}
	}
	
	public static int getAllClassOrInterfaceNum(){
		int sum = 0;
		for(JavaPackage pack : packages.keySet()){
			sum += JavaClassOrInterface.getClassOrInterfaceNum(pack);
		}
		return sum;
	}
	
	public JavaPackage getPackage(){ return this.pack; }

	
	public String getTypeName(){ return this.fullName; }
	public String getSimpleTypeName(){ return this.name; }
	public String getFullName(){ return this.fullName; }
	public String getName(){ return this.name; }
	
	public boolean isClass(){
		if(type == CLASS){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isInterface(){
		if(type == INTERFACE){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * type is set before the move, and unlike toInterface the relation sets are left as they are;
	 * throws if the name is already filed as an interface.
	 */
	public boolean toClass() throws IllegalStaticDataConditionException{
		this.type = CLASS;
		COIMap map = (COIMap) packages.get(this.getPackage());
		return map.moveToClassMap(this.getName());
	}
	
	public boolean toInterface() throws IllegalStaticDataConditionException{
		//If this coi has implement interfaces, move them to super interfaces.
		this.type = INTERFACE;
		// type is already INTERFACE here, so the addSubClass and addSuperClass calls below treat
		// this object as an interface and file the links under the interface sets.
		COIMap map = (COIMap) packages.get(this.getPackage());
		//Move implementInterfaces to superInterfaces.
		{
			// Each implemented interface becomes a super interface; removing and re-adding this on
			// the other side makes addSubClass file it under subInterfaces instead of
			// implementers, and the callback into addSuperClass finds the link already present.
			Iterator<JavaClassOrInterface> implementInterfaceIterator = implementInterfaces.iterator();
			while(implementInterfaceIterator.hasNext()){
				JavaClassOrInterface inter = implementInterfaceIterator.next();
				implementInterfaceIterator.remove();
				superInterfaces.add(inter);
				inter.removeSubClass(this);
				inter.addSubClass(this);
			}
		}
		//Move undecided superClasses to superInterfaces.
		{
			// java.lang.Object and known interfaces stay in superClasses; a known class throws; an
			// undecided super is promoted too. The iterator removes it before
			// superClass.toInterface() runs, because that call re-links this object through
			// removeSuperClass and addSuperClass, and the entry must already be gone from
			// superClasses by then.
			Iterator<JavaClassOrInterface> superClassIterator = superClasses.iterator();
			while(superClassIterator.hasNext()){
				JavaClassOrInterface superClass = superClassIterator.next();
				if(superClass.getFullName().equals("java.lang.Object")){
					//Maintain superClasses.
					continue;
				}else if(superClass.isClass()){
					throw new IllegalStaticDataConditionException
					("interface " + this.getFullName() + " extend class " + superClass.getFullName() + ".");
				}else if(superClass.isInterface()){
					//Maintain superClasses.
					continue;
				}else{
					superClassIterator.remove();
					superClass.toInterface();
					superInterfaces.add(superClass);
					superClass.removeSubClass(this);
					superClass.addSubClass(this);
				}
			}
		}
		//Move subClasses to subInterfaces or implementers.
		{
			// Each subclass is unlinked and re-added, so its addSuperClass call, now seeing this
			// as an interface, files this under superInterfaces for an interface sub, or under
			// implementInterfaces otherwise.
			Iterator<JavaClassOrInterface> subClassIterator = subClasses.iterator();
			while(subClassIterator.hasNext()){
				JavaClassOrInterface subClass = subClassIterator.next();
				subClassIterator.remove();
				if(subClass.isInterface()){
					subClass.removeSuperClass(this);
					subInterfaces.add(subClass);
					subClass.addSuperClass(this);
				}else{
					subClass.removeSuperClass(this);
					implementers.add(subClass);
					subClass.addSuperClass(this);
				}
			}
		}
		// Runs last and throws if the name is already filed as a class.
		return map.moveToInterfaceMap(this.getName());
	}
	
	
	/**
	 * Read-only view backed by the live set, so later hierarchy changes show through it.
	 */
	public Collection<JavaClassOrInterface> getSubClasses(){ 
		return Collections.unmodifiableSet(subClasses);
	}
	
	public Collection<JavaClassOrInterface> getSuperClasses(){ 
		return Collections.unmodifiableSet(superClasses); 
	}
	
	public Collection<JavaClassOrInterface> getImplementInterfaces(){
		return Collections.unmodifiableSet(implementInterfaces);
	}
	
	public Collection<JavaClassOrInterface> getSuperInterfaces(){ 
		return Collections.unmodifiableSet(superInterfaces); 
	}
	
	public Collection<JavaMethod> getMethods(){ 
		return Collections.unmodifiableSet(methods); 
	}
	
	/**
	 * @param name
	 * @return null if there is no method with the given name.
	 */
	public Collection<JavaMethod> getMethods(String name){
		if(methodMap.containsKey(name)){
			Set<JavaMethod> methods = methodMap.get(name);
			return Collections.unmodifiableSet(methods);
		}else{
			return null;
		}
	}
	
	public boolean hasMethod(String name){
		return methodMap.containsKey(name);
	}
	
	public Collection<Field> getFields(){ 
		return Collections.unmodifiableSet(fields); 
	}
	
	/**
	 * Linear scan; with several fields of the same name, which one is returned depends on set
	 * iteration order.
	 */
	public Field getField(String name){
		for(Field field : fields){
			if(field.getName().equals(name)){
				return field;
			}
		}
		return null;
	}
	
	public Collection<JavaMethod> getInnerClasses(){ 
		return Collections.unmodifiableSet(innerClasses); 
	}
	
	public String getNameSpace(){
		return this.getPackage().getName();
	}
	
	/**
	 * Identity comparison; other objects fall back to Object.equals, which is also identity, so
	 * the inherited hashCode stays consistent.
	 */
	public boolean equals(Object o){
		if(o instanceof JavaClassOrInterface){
			JavaClassOrInterface coi = (JavaClassOrInterface)o;
			if(this == coi){
				return true;
			}else{
				return false;
			}
		}else{
			return super.equals(o);
		}
	}

	public String getSimpleJavaTypeName() {
		return simpleJavaTypeName;
	}
	
	
	
	/**
	 * An interface records an interface cl as a sub interface and anything else as an implementer;
	 * a non-interface records a non-interface cl as a subclass. The contains checks stop the
	 * mutual recursion with addSuperClass, which calls back here.
	 */
	public void addSubClass(ClassData cl) throws IllegalStaticDataConditionException{
		if(cl instanceof JavaClassOrInterface){
			JavaClassOrInterface jcl = (JavaClassOrInterface)cl;
			if(this.isInterface()){
				if(jcl.isInterface()){
					if(!subInterfaces.contains(jcl)){
						subInterfaces.add(jcl);
						jcl.addSuperClass(this);
					}
				}else{
					if(!implementers.contains(jcl)){
						implementers.add(jcl);
						jcl.addSuperClass(this);
					}
				}
			}else{
				if(!jcl.isInterface()){
					if(!subClasses.contains(jcl)){
						subClasses.add(jcl);
						jcl.addSuperClass(this);
					}
				}else{
					//this coi have been determined as a class.
					if(this.isClass()){
						if(this.getFullName().equals("java.lang.Object")){
							//cl is an interface; as in addSuperClass, java.lang.Object records no interface.
							return;
						}else{
							throw new IllegalStaticDataConditionException();
						}
					}
					// An undecided type with an interface below it becomes an interface first, so
					// the link lands in subInterfaces and the callback to addSuperClass sees both
					// sides as interfaces.
					if(jcl.isInterface()){
						this.toInterface();
						if(!subInterfaces.contains(jcl)){
							subInterfaces.add(jcl);
							jcl.addSuperClass(this);
						}
					}else{
						if(!subClasses.contains(jcl)){
							subClasses.add(jcl);
							jcl.addSuperClass(this);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * changed is set only when a new link is stored, so override re-resolution runs once per real
	 * change. For an interface, an interface super goes to superInterfaces, a class is allowed
	 * only as java.lang.Object and is not recorded, and an undecided super is promoted. For any
	 * other type, an interface goes to implementInterfaces and anything else goes to superClasses.
	 */
	public void addSuperClass(ClassData cl) throws IllegalStaticDataConditionException {
		boolean changed = false;
		if(cl instanceof JavaClassOrInterface){
			JavaClassOrInterface jcl = (JavaClassOrInterface)cl;
			if(this.isInterface()){
				if(jcl.isInterface()){
					if(!superInterfaces.contains(jcl)){
						superInterfaces.add(jcl);
						jcl.addSubClass(this);
						changed = true;
					}
				}else if(jcl.isClass()){
					if(!jcl.getFullName().equals("java.lang.Object")){
						throw new IllegalStaticDataConditionException();
					}
				}else{
					// An undecided type named java.lang.Object is neither promoted nor recorded.
					if(!jcl.getFullName().equals("java.lang.Object")){
						jcl.toInterface();
						if(!superInterfaces.contains(jcl)){
							superInterfaces.add(jcl);
							jcl.addSubClass(this);
							changed = true;
						}
					}
				}
			}else if(jcl.isInterface()){
				if(!implementInterfaces.contains(jcl)){
					implementInterfaces.add(jcl);
					jcl.addSubClass(this);
					changed = true;
				}
			}else{
				if(!superClasses.contains(jcl)){
					superClasses.add(jcl);
					jcl.addSubClass(this);
					changed = true;
				}
			}
			if(changed){
				resolveMethodHierarchyChange(jcl);
			}
		}
	}
	
	
	//Re-resolves overriding of this coi's methods against the given super class or interface.
	private void resolveMethodHierarchyChange(JavaClassOrInterface superCoi){
		// One set is shared by every method's resolveOverWride call in this pass.
		Set<JavaClassOrInterface> set = new HashSet<JavaClassOrInterface>();
		Collection<JavaMethod> methods = this.getMethods();
		for(JavaMethod method : methods){
			method.resolveOverWride(superCoi, set);
		}
	}
	

	/**
	 * Clears coi from all three sub-sets because the caller need not know which kind the link was
	 * filed under; coi's own sets are not touched, which toInterface relies on when it re-links
	 * one side at a time.
	 */
	public void removeSubClass(JavaClassOrInterface coi){
		subClasses.remove(coi);
		subInterfaces.remove(coi);
		implementers.remove(coi);
	}
	
	/**
	 * One-sided like removeSubClass; coi keeps its link back to this.
	 */
	public void removeSuperClass(JavaClassOrInterface coi){
		superClasses.remove(coi);
		superInterfaces.remove(coi);
		implementInterfaces.remove(coi);
	}
	
	/**
	 * Overloads share one set in methodMap under their name; override resolution runs after the
	 * method is indexed.
	 */
	public void addMethod(JavaMethod method){
		this.methods.add(method);
		String methodName = method.getName();
		if(methodMap.containsKey(methodName)){
			methodMap.get(methodName).add(method);
		}else{
			Set<JavaMethod> methods = new HashSet<JavaMethod>();
			methods.add(method);
			methodMap.put(methodName, methods);
		}
		method.resolveOverWride();
	}
	
	/**
	 * An instance field settles an undecided owner as a class and throws on an interface; static
	 * fields leave the type unchanged.
	 */
	public void addField(JavaField field){
		fields.add(field);
		if(field.isInstanceField()){
			if(this.isInterface()){
				throw new IllegalStaticDataConditionException("an instance field added to the Interface " + this.getFullName());
			}else if(!this.isClass()){
				this.toClass();
			}
		}
	}
	
	public boolean hasSuperClasses(){ return !this.superClasses.isEmpty();}
	public boolean hasSuperInterfaces(){ return !this.superInterfaces.isEmpty(); }
	public boolean hasImplementInterfaces(){ return !this.implementInterfaces.isEmpty(); }
	
	
	public String toString(){
		return fullName;
	}


	/**
	 * Follows superClasses only, recursively, so interfaces reached through superInterfaces or
	 * implementInterfaces are not considered. Example: with C under B under A, C.isSubClassOf(A)
	 * misses in C's set, recurses into B and finds A; null always gives false.
	 */
	public boolean isSubClassOf(ClassData superClass) {
		if(superClass == null){
			return false;
		}
		Collection<JavaClassOrInterface> supers = this.getSuperClasses();
		if(supers == null || supers.isEmpty()){
			return false;
		}else{
			if(supers.contains(superClass)){
				return true;
			}else{
				for(ClassData realSuperClass : supers){
					if(realSuperClass.isSubClassOf(superClass)){
						return true;
					}
				}
				return false;
			}
		}
	}


	/**
	 * Applies only when the runtime array type is JavaType[]. Candidates are filtered by argument
	 * count, then compared element by element by reference, so an equal but distinct type object
	 * does not match. Two zero-length arrays match, so an empty argTypes finds a method with no
	 * arguments.
	 */
	@Override
	public boolean hasMethod(String name, Type[] argTypes) {
		if(argTypes instanceof JavaType[]){
			Set<JavaMethod> methods = methodMap.get(name);
			if(methods == null){
				return false;
			}
			for(JavaMethod method : methods){
				Type[] types = method.getArgmentTypes();
				if(types.length != argTypes.length){
					continue;
				}
				boolean match = true;
				for(int i = 0;i < types.length;i++){
					if(argTypes[i] != types[i]){
						match = false;
						break;
					}
				}
				if(match){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}


	/**
	 * Same matching as hasMethod(name, argTypes), returning the first matching overload in set
	 * iteration order, or null.
	 */
	@Override
	public MethodData getMethod(String name, Type[] argTypes) {
		if(argTypes instanceof JavaType[]){
			Set<JavaMethod> methods = methodMap.get(name);
			if(methods == null){
				return null;
			}
			for(JavaMethod method : methods){
				Type[] types = method.getArgmentTypes();
				if(types.length != argTypes.length){
					continue;
				}
				boolean match = true;
				for(int i = 0;i < types.length;i++){
					if(argTypes[i] != types[i]){
						match = false;
						break;
					}
				}
				if(match){
					return method;
				}
			}
			return null;
		}else{
			return null;
		}
	}


	/**
	 * Linear scan over fields comparing names with equals.
	 */
	@Override
	public boolean hasField(String name) {
		for(Field field : fields){
			if(field.getName().equals(name)){
				return true;
			}
		}
		return false;
	}

	
	
}
