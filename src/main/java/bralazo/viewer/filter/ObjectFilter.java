/*
 * Selects sequence objects whose package, class and ids all meet the inherited conditions, and
 * carries the visible state to give them, STATE_VISIBLE by default.
 */
package bralazo.viewer.filter;

import bralazo.diagram.sequencediagram.SequenceObject;

/**
 * オブジェクトフィルタを表すクラス．<br>
 * 以下の条件をもつ．<br>
 * ・オブジェクトID条件<br>
 * ・クラス名条件<br>
 * ・パッケージ名条件<br>
 *
 */
public class ObjectFilter extends AbstractFilter
{
	/** オブジェクトのタイプ*/
  	private int type;
  	
	/**
	 * ObjectFilterを構築する．
	 */
	public ObjectFilter()
	{
		super();
		this.type = SequenceObject.STATE_VISIBLE;
	}
	
	/**
	 * オブジェクトが条件とあっているかチェックする．
	 * @param object
	 * @return true 合致する
	 * @return false 合致しない
	 */
	public boolean match(SequenceObject object)
	{
		// パッケージ名条件をチェック
		if (!super.matchPackage(object.getNameSpace())) { return false; }
		// クラス名条件をチェック
		if (!super.matchClass(object.getClassName())) { return false; }
		// オブジェクトID条件をチェック
		if (!super.matchObject(object.getIds())) { return false; }
		
		// Reached only when all three checks pass; an object with no ids fails the id check.
		return true;
	}

	public int getVisibleState()
	{
		return this.type;
	}

	/**
	 * Type index and visible state are the same value, so copy() transfers the state through
	 * copyAttributesTo.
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
	 * このフィルタの設定する表示状態を設定する．
	 */
  	public void setVisibleState(int type)
  	{
  		this.type = type;
  	}

	public ObjectFilter copy()
	{
		ObjectFilter clone = new ObjectFilter();
		copyAttributesTo(clone);

		return clone;
	}
}
