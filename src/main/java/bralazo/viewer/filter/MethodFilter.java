/*
 * Decides whether a call in a sequence is selected by combining the inherited package, class and
 * object-id conditions with a call-index condition and a method-name condition. It also carries
 * the show, fold, hide or delete action that FilterSet reads through getVisibleState from the
 * first filter that matches.
 */
package bralazo.viewer.filter;

import bralazo.diagram.sequencediagram.Sequence;

/**
 * メソッドフィルタを表すクラス．<br>
 * 以下の条件をもつ．<br>
 * ・タイムスタンプ条件<br>
 * ・パッケージ名条件<br>
 * ・クラス名条件<br>
 * ・オブジェクトID条件<br>
 * ・メソッド名条件<br>
 *
 */
public class MethodFilter extends AbstractFilter
{
	public static final int TYPE_SHOW = 0;
	public static final int TYPE_FOLD = 1;
	public static final int TYPE_HIDE = 2;
	public static final int TYPE_DELETE = 3;

	/**
	 * Starts at 0, equal to TYPE_SHOW, until setVisibleState or setTypeIndex assigns another
	 * value.
	 */
	private int type;
	private String methodCondition;
	private String timestampCondition;
	private StringMatcher methodMatcher;
	private TimestampMatcher timestampMatcher;

	/**
	 * MethodFilterを構築する.
	 */
	public MethodFilter()
	{
		this.setMethodCondition("");
		this.setTimestampCondition("");
	}

	/**
	 * 個別の条件を設定する.
	 * @param methodCondition
	 */
	public void setMethodCondition(String methodCondition) 
	{
		// Kept exactly as passed, without the trimming the other condition setters apply.
		this.methodCondition = methodCondition;
		methodMatcher = new StringMatcher(methodCondition);
	}

	/**
	 * 個別の条件を返す.
	 * @return 個別の条件
	 */
	public String getMethodCondition() 
	{
		return this.methodCondition;
	}
	
	/**
	 * 個別の条件を設定する.
	 * @param timestampCondition
	 */
	public void setTimestampCondition(String timestampCondition) 
	{
		this.timestampCondition = timestampCondition.trim();
		timestampMatcher = new TimestampMatcher(this.timestampCondition);
	}

	/**
	 * 個別の条件を返す.
	 * @return 個別の条件
	 */
	public String getTimestampCondition() 
	{
		return this.timestampCondition;
	}
	
	/**
	 * タイムスタンプが条件に合致するか判定する．
	 * @param timestamp
	 * @return true 合致する
	 * @return false 合致しない
	 */
	public boolean matchTimestamp(int timestamp) 
	{
		return timestampMatcher.match(timestamp);
	}
	
	/**
	 * Maps the inherited type index onto the visible state, which lets copyAttributesTo carry the
	 * action into a copy.
	 */
	public int getTypeIndex()
	{
		return this.getVisibleState();
	}

	public void setTypeIndex(int value)
	{
		this.setVisibleState(value);
	}

	/**
	 * このフィルタの設定する表示状態を返す．
	 * @return 表示状態
	 */
	public int getVisibleState() 
	{
		return type;
	}

	/**
	 * このフィルタの設定する表示状態を設定する．
	 */
	public void setVisibleState(int value) 
	{
		this.type = value;
	}
	
	/**
	 * メソッド名が条件に合致するか判定する．
	 * @param methodName
	 * @return true 合致する
	 * @return false 合致しない
	 */
	public boolean matchMethod(String methodName)
	{
		if (getUseRegex()) {
			// With regex on, an empty condition accepts every name; otherwise the whole method
			// name must match.
			return methodCondition.length() == 0 || methodName.matches(methodCondition);
		}
		return methodMatcher.match(methodName);
	}
	
	/**
	 * ノードが条件に合致するか判定する．
	 * @param seq
	 * @return true 合致する
	 * @return false 合致しない
	 */
	public boolean match(Sequence seq)
	{
		// メソッド呼び出しでなければfalse
		if (seq.getType() != Sequence.CALL) {
			// Non-call sequences are rejected before any node or method lookup; for calls, the
			// call index, package, class, ids of getEnd() and method name must all match, checked
			// in that order and stopping at the first failure.
			return (false);
		}
		
		// タイムスタンプが条件に合致するかを確認
		if (!matchTimestamp(seq.getNode().getCallIndex())) { return (false); }
		// パッケージ名が条件に合致するかを確認
		if (!matchPackage(seq.getNode().getMethod().getBelongClass().getNameSpace())) { return (false); }
		// クラス名が条件に合致するかを確認
		if (!matchClass(seq.getNode().getMethod().getBelongClass().getName())) { return (false); }
		// オブジェクトIDが条件に合致するかを確認
		if (!matchObject(seq.getEnd().getIds())) { return (false); }
		// メソッド名が条件に合致するかを確認
		if (!matchMethod(seq.getNode().getMethod().getName())) { return (false); }
		
		return (true);
	}

	public MethodFilter copy()
	{
		MethodFilter clone = new MethodFilter();
		copyAttributesTo(clone);

		// copyAttributesTo has already copied the shared conditions and the action; these add the
		// method-specific ones.
		clone.setMethodCondition(this.getMethodCondition());
		clone.setTimestampCondition(this.getTimestampCondition());

		return clone;
	}
}
