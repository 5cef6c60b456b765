/*
 * Holds the package, class and object-id conditions shared by the concrete filters, and tests
 * names and ids against them. Each setter trims its text and rebuilds the matching matcher, so a
 * condition and its matcher stay in step. The match methods pick the matcher or a Java regular
 * expression depending on useRegex. Subclasses override the type-index hooks, and copyAttributesTo
 * replays every setting through the setters.
 */
package bralazo.viewer.filter;

import java.util.Set;

/**
 * フィルタを表す抽象クラス
 *
 */
public abstract class AbstractFilter 
{
	/** パッケージ名に関する条件 */
	private String packageCondition;
	/** クラス名に関する条件 */
	private String classCondition;
	/** オブジェクトIDに関する条件 */
	private String objectCondition;

	/**
	 * Read only at match time, so toggling it needs no matcher rebuild.
	 */
	private boolean useRegex;

	private StringMatcher packageMatcher;
	private StringMatcher classMatcher;
	private ObjectIDMatcher objectMatcher;

	/**
	 * AbstractFilterを構築する．
	 */
	protected AbstractFilter()
	{
		packageCondition = "";
		classCondition = "";
		objectCondition = "";
		useRegex = false;

		packageMatcher = new StringMatcher("");
		classMatcher = new StringMatcher("");
		objectMatcher = new ObjectIDMatcher("");
	}
	
	/**
	 * パッケージ名の条件文字列を返す.
	 * @return パッケージ名の条件文字列
	 */
	public String getPackageCondition() 
	{
		return packageCondition;
	}

	/**
	 * パッケージ名の条件文字列を設定する．
	 * @param packageCondition
	 */
	public void setPackageCondition(String packageCondition) 
	{
		this.packageCondition = packageCondition.trim();
		packageMatcher = new StringMatcher(this.packageCondition);
	}
	
	/**
	 * クラス名の条件文字列を返す.
	 * @return クラス名の条件文字列
	 */
	public String getClassCondition() 
	{
		return classCondition;
	}
	
	/**
	 * クラス名の条件文字列を設定する．
	 * @param classCondition
	 */
	public void setClassCondition(String classCondition) 
	{
		this.classCondition = classCondition.trim();
		classMatcher = new StringMatcher(this.classCondition);
	}
	
	/**
	 * オブジェクトIDの条件文字列を返す.
	 * @return オブジェクトIDの条件文字列
	 */
	public String getObjectCondition() 
	{
		return objectCondition;
	}

	/**
	 * Does nothing by default; subclasses that carry a visible state override this pair so
	 * copyAttributesTo can transfer it.
	 */
	public void setTypeIndex(int value)
  	{
  	}

	public int getTypeIndex()
  	{
  		return 0;
  	}

	/**
	 * オブジェクトIDの条件文字列を設定する．
	 * @param objectCondition
	 */
	public void setObjectCondition(String objectCondition) 
	{
		this.objectCondition = objectCondition.trim();
		objectMatcher = new ObjectIDMatcher(this.objectCondition);
	}

	public boolean getUseRegex()
	{
		return useRegex;
	}

	public void setUseRegex(boolean useRegex)
	{
		this.useRegex = useRegex;
	}

	/**
	 * パッケージ文字列が条件に合致するか確認する．
	 * @return true 合致する
	 * @return false 合致しない
	 */
	protected boolean matchPackage(String packageName)
	{
		// An empty condition matches every package. With useRegex, String.matches needs the whole
		// name to match, so the pattern a.b rejects a.b.c while a.b.* accepts it; a malformed
		// pattern throws PatternSyntaxException.
		if(packageCondition.length() != 0 &&
				((!useRegex && !packageMatcher.match(packageName)) ||
				(useRegex && !packageName.matches(packageCondition)))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * クラス文字列が条件に合致するか確認する．
	 * @return true 合致する
	 * @return false 合致しない
	 */
	protected boolean matchClass(String className)
	{
		if(classCondition.length() != 0 &&
				((!useRegex && !classMatcher.match(className)) ||
				(useRegex && !className.matches(classCondition)))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * オブジェクトIDが条件に合致するか確認する．
	 * @return true 合致する
	 * @return false 合致しない
	 */
	protected boolean matchObject(Set<Integer> ids)
	{
		// True as soon as any one of the object's ids meets the id condition; an empty id set
		// always yields false.
		for (int id : ids) {
			if (objectMatcher.match(id)) {
				return true;
			}
		}

		return false;
	}

	protected void copyAttributesTo(AbstractFilter clone)
	{
		// Going through the setters instead of the fields gives the clone its own trimmed
		// conditions and newly built matchers.
		clone.setTypeIndex(getTypeIndex());
		clone.setPackageCondition(getPackageCondition());
		clone.setClassCondition(getClassCondition());
		clone.setObjectCondition(getObjectCondition());
		clone.setUseRegex(getUseRegex());
	}
}
