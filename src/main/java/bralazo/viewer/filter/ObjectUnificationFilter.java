/*
 * Picks out, from a collection of sequence objects, those whose package, class and ids all meet
 * the inherited conditions, forming one candidate group for merging.
 */
package bralazo.viewer.filter;

import bralazo.diagram.sequencediagram.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * オブジェクト統合フィルタを表すクラス．<br>
 * 以下の条件をもつ．<br>
 * ・オブジェクトID条件<br>
 * ・クラス名条件<br>
 * ・パッケージ名条件<br>
 *
 */
public class ObjectUnificationFilter extends AbstractFilter
{
	/**
	 * 与えられたオブジェクトリスト中の全オブジェクトに対して，フィルタにマッチするか検査し，マッチするオブジェクトのリストを返す．
	 * 
	 * @param objects
	 * @return マッチするオブジェクトのリスト
	 */
	public Collection<SequenceObject> match(Collection<SequenceObject> objects)
	{
		// A new list in the input's iteration order; the caller's collection is not modified.
		Collection<SequenceObject> matched = new ArrayList<SequenceObject>();
		for(SequenceObject obj : objects){
			if(this.matchObject(obj))
			{
				matched.add(obj);
			}
		}
		
		return matched;
	}

	/**
	 * Shares its name with the inherited matchObject(Set), which takes only the id set and is
	 * reached through super.
	 */
	private boolean matchObject(SequenceObject object)
	{
		// パッケージ名条件をチェック
		if (!super.matchPackage(object.getNameSpace())) { return false; }
		// クラス名条件をチェック
		if (!super.matchClass(object.getClassName())) { return false; }
		// オブジェクトID条件をチェック
		if (!super.matchObject(object.getIds())) { return false; }
		
		return true;
	}

	public ObjectUnificationFilter copy()
	{
		ObjectUnificationFilter clone = new ObjectUnificationFilter();
		// The type-index hooks stay the base no-ops here, so the copy carries only the conditions
		// and the regex flag.
		copyAttributesTo(clone);
		
		return clone;
	}
}
