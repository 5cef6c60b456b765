package bralazo.staticdata.java.data;

/**
 * 参照型表現クラス
 */
public interface ReferenceType extends JavaType {
	
}
