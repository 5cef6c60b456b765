/*
 * Represents a single method call in a call tree: the called MethodData, the set of instance ids
 * it stands for, how it exited and any exception, plus flags for recursion and for calls merged
 * from several instances. Name and type queries delegate to the method and its owning class.
 * Children come from Node, and toString nests getStartString, the children's text and getEndString
 * into an indented brace block. For counting, it reports one call node and returns itself for any
 * index.
 */
package bralazo.calltree;

import bralazo.staticdata.ClassData;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.Type;
import bralazo.staticdata.java.JavaStaticDataAccessor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 一度の呼び出しを表すクラス.
 *
 */
public class CallNode extends Node
{
	// 呼び出されたメソッドのインスタンスのID。
	private Set<Integer> id;

	private final MethodData method;

	/**
	 * Stays NOT_EXIT (0) until setExitMode is called; isEnded reports whether it has changed.
	 */
	private int exitMode;
	public static final int NOT_EXIT = 0;
	public static final int EXIT_NORMAL = 1;
	public static final int EXIT_EXCEPTION = 2;

	// Treeとしては無関係の情報。一度の呼び出しを表すための情報。
	private int callIndex;
	private boolean isRecursive = false;
	private boolean isBranch = false;

	private ClassData exception = null;

	/**
	 * Call nodes recorded by addRecursivePoint; getRecursivePoints returns this list itself.
	 */
	private List<CallNode> recursivePoints = new LinkedList<CallNode>();

	/**
	 * Creates a call node
	 * @param callTree the call tree to which the call node belongs
	 * @param method   the called method
	 * @param id       the object's id which method belongs
	 * @param index    the index of the log
	 */
	public CallNode(CallTree callTree, MethodData method, int id, int index)
	{
		super(callTree);
		// A TreeSet keeps the ids sorted and without duplicates, so adding an id already present
		// changes nothing.
		this.id = new TreeSet<Integer>();
		this.callIndex = index;
		this.method = method;
		this.id.add(id);
	}

	/**
	 * The given ids are copied into a new set, so later changes to the caller's set don't reach
	 * this node.
	 */
	public CallNode(CallTree callTree, MethodData method, Set<Integer> id, int index)
	{
		super(callTree);
		this.id = new TreeSet<Integer>();
		this.callIndex = index;
		this.method = method;
		this.id.addAll(id);
	}

	/**
	 *{@link MethodData} を返す
	 * @return the called method
	 */
	public MethodData getMethod()
	{
		return method;
	}

	public String getClassName()
	{
		return getMethod().getBelongClass().getName();
	}

	public String getFullClassName()
	{
		return getMethod().getBelongClass().getFullName();
	}

	public String getPackageName()
	{
		return getMethod().getBelongClass().getNameSpace();
	}

	public String getNameSpace()
	{
		return getMethod().getBelongClass().getNameSpace();
	}

	/**
	 * Stores the set itself, not a copy; clone uses this to give the clone its own set.
	 */
	private void setId(Set<Integer> id)
	{
		this.id = id;
	}

	public void addId(int id)
	{
		this.id.add(id);
	}

	public void addId(Set<Integer> id)
	{
		for (Integer i : id)
		{
			this.id.add(i);
		}
	}

	public String getMethodName()
	{
		return getMethod().getName();
	}

	/**
	 * IDを返す．ちなみに，呼び出されたメソッドのインスタンスのIDなので，内部で実行された呼び出しのIDとは一致しないことに注意．
	 * @return id
	 */
	public Set<Integer> getId()
	{
		// The live set is returned, so changes made by the caller alter this node's ids.
		return id;
	}

	public Type[] getArgmentTypes()
	{
		return getMethod().getArgmentTypes();
	}

	/**
	 * 型名だけが格納された配列を返す
	 * @return String[] シンプルな型名の配列
	 * @see #getSimpleArgmentTypeNames
	 */
	public String[] getArgs()
	{
		return getSimpleArgmentTypeNames();
	}

	public String[] getSimpleArgmentTypeNames()
	{
		Type[] types = getMethod().getArgmentTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			names[i] = types[i].getSimpleTypeName();
		}
		return names;
	}

	/**
	 * 完全な形の型名が格納された型名の配列を返す
	 * @see #getArgmentTypeNames()
	 */
	public String[] getFullArgs()
	{
		return getArgmentTypeNames();
	}

	public String[] getArgmentTypeNames()
	{
		Type[] types = getMethod().getArgmentTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
		{
			names[i] = types[i].getTypeName();
		}
		return names;
	}

	public int getArgc()
	{
		return getMethod().getArgmentTypes().length;
	}

	/**
	 * @return ret
	 */
	public String getReturnType()
	{
		return getMethod().getReturnType().getTypeName();
	}

	/**
	 * @return returnTypeName
	 */
	public String getReturnTypeName()
	{
		return getMethod().getReturnType().getTypeName();
	}

	/**
	 * @see Node#getCallNodeNum()
	 */
	@Override
	public int getCallNodeNum()
	{
		return 1;
	}

	/**
	 * To support get Call Node
	 * @param i i must be 0
	 * @return this;
	 */
	@Override
	public CallNode getCallNode(int i)
	{
		// Any index returns this node, since a call node counts as exactly one call node.
		return (this);
	}

	/**
	 * @see Node#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// After super.clone, the id set is replaced with a fresh copy so the clone and the
		// original can add ids independently.
		CallNode clone = (CallNode) super.clone();
		Set<Integer> cloneId = new TreeSet<Integer>();
		cloneId.addAll(this.getId());
		clone.setId(cloneId);
		return clone;
	}

	/**
	 * 再帰呼び出しを表す
	 * @param cn
	 */
	public void addRecursivePoint(CallNode cn)
	{
		recursivePoints.add(cn);
	}

	public List<CallNode> getRecursivePoints()
	{
		return recursivePoints;
	}

	/**
	 * 再帰的な呼び出しかどうかを表す．主に再帰的な呼び出しへの色づけのために利用される．
	 * @param b
	 */
	public void setRecursive(boolean b)
	{
		isRecursive = b;
	}

	public boolean isRecursive()
	{
		return isRecursive;
	}

	/**
	 * 複数のIDによって区別されたインスタンスのコールが含まれていることを表す
	 * @param b
	 */
	public void setBranch(boolean b)
	{
		isBranch = b;
	}

	/**
	 * 複数のIDによって区別されたインスタンスのコールが含まれているかによって色づけするための関数
	 * @return
	 */
	public boolean isBranch()
	{
		return isBranch;
	}

	@Override
	public String toString()
	{
		return toString(0);
	}

	@Override
	public String toString(int nest)
	{
		// Each level adds one tab: at nest 1 the start and end lines get one tab and each child is
		// printed at nest 2.
		String endl = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nest; i++)
		{
			sb.append("\t");
		}
		sb.append(getStartString()).append(endl);
		if (hasChildren())
		{
			for (Node node : getChildren())
			{
				sb.append(node.toString(nest + 1)).append(endl);
			}
		}
		for (int i = 0; i < nest; i++)
		{
			sb.append("\t");
		}
		sb.append(getEndString());
		return (sb.toString());
	}

	/**
	 * この文字列をメソッドコールノードの始まりとする
	 * @return
	 */
	public String getStartString()
	{
		StringBuffer sb = new StringBuffer();
		if (isBranch)
		{
			sb.append("? ");
		}
		if (isRecursive)
		{
			sb.append("Recursive ");
		}
		sb.append(getReturnTypeName() + " ");
		// The package and its dot are left out for a class whose name space is empty.
		if (!getPackageName().equals(""))
		{
			sb.append(getPackageName()).append(".");
		}
		// One id is printed in parentheses, e.g. ids {5} give C(5).m( ; any other count, including
		// an empty set, prints C( * ).m( instead.
		Iterator<Integer> it = id.iterator();
		if (id.size() == 1)
		{
			sb.append(getClassName()).append("(").append(it.next())
			.append(").").append(getMethodName()).append("(");
		}
		else
		{
			sb.append(getClassName()).append("( * ).").append(getMethodName()).append("(");
		}
		Type[] args = getArgmentTypes();
		for (int i = 0; i < args.length; i++)
		{
			sb.append(args[i].getTypeName()).append(",");
		}
		// 末尾の区切り文字を取り除く
		if (args.length > 0)
		{
			// Each argument type was followed by a comma, so the last one is dropped, e.g.
			// int,String, becomes int,String.
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("){");
		return (sb.toString());
	}

	/**
	 * この文字列をメソッドコールノードの終わりとする
	 * @return
	 */
	public String getEndString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("}");
		// A node whose exception was set ends as } followed by the exception's full name in
		// parentheses; otherwise just }.
		if (getExceptionName() != null)
		{
			sb.append("(");
			sb.append(getExceptionName());
			sb.append(")");
		}
		return (sb.toString());
	}

	public boolean isConstructor()
	{
		return getMethod().isConstructor();
	}

	public int getDefaultLogSize()
	{
		return 2;
	}

	@Override
	public Node getNewInstance()
	{
		// Copies method, ids (into a new set), call index and exit mode, but no children,
		// exception, flags or recursive points.
		CallNode node = new CallNode(this.getCallTree(), this.getMethod(), this.getId(), callIndex);
		node.setExitMode(this.getExitMode());
		return node;
	}

	public int getCallIndex()
	{
		return callIndex;
	}

	public boolean isEnded()
	{
		if (this.getExitMode() != NOT_EXIT)
		{
			return (true);
		}
		return (false);
	}

	/**
	 * 最も近い祖先のCallNodeを返す．
	 * @return
	 */
	public CallNode getCallParent()
	{
		// Climbs past any ancestors that are not calls, such as block nodes; returns null when no
		// ancestor is a CallNode.
		Node parent = this.getParent();
		if (parent == null)
		{
			return (null);
		}
		if (parent instanceof CallNode)
		{
			return (CallNode) parent;
		}
		while ((parent = parent.getParent()) != null)
		{
			if (parent instanceof CallNode)
			{
				return (CallNode) parent;
			}
		}
		return (null);
	}

	public int getExitMode()
	{
		return exitMode;
	}

	/**
	 * @param exitMode
	 */
	public void setExitMode(int exitMode)
	{
		this.exitMode = exitMode;
	}

	/**
	 * Both getException and getExceptionName give the exception class's full name, or null when
	 * none was set.
	 */
	public String getException()
	{
		if (exception == null)
		{
			return (null);
		}
		return (exception.getFullName());
	}

	public String getExceptionName()
	{
		if (exception == null)
		{
			return (null);
		}
		return (exception.getFullName());
	}

	/**
	 * @param exception
	 */
	public void setException(String exception)
	{
		// The name is resolved to ClassData through the JavaStaticDataAccessor singleton.
		this.exception = JavaStaticDataAccessor.getInstance().getClass(exception);
	}

	public void setException(ClassData exception)
	{
		this.exception = exception;
	}
}
