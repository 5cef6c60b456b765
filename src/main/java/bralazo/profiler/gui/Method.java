package bralazo.profiler.gui;

/**
 * A method named by package, class and method name, as entered in the profiler's filter and start
 * method tables. Each part may be "*" or hold '*' wildcards.
 */
public class Method {
	private final String packageName;
	private final String className;
	private final String methodName;

	public Method(String packageName, String className, String methodName) {
		this.packageName = packageName;
		this.className = className;
		this.methodName = methodName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * The form the profiler reads for StartMethod and MethodFilter: "pkg.Class.method", or
	 * "Class.method" for the default package.
	 */
	@Override
	public String toString() {
		if (packageName.equals("")) {
			return className + "." + methodName;
		}
		return packageName + "." + className + "." + methodName;
	}
}
