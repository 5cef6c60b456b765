/*
 * Walks a call tree and loads, through BCEL's Repository, the class of each call node it meets.
 * Each class is cached by full name in classMap, and each of its methods in methodMap under a
 * "class.method(argTypes)" key. analyze(tree, classpathes) first extends the class path and
 * rebuilds the BCEL repository, then runs the walk. One eagerly created instance holds both
 * caches, so they grow across calls.
 */
package bralazo.staticanalyzer;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

public class StaticAnalyzer {
	
	private StaticAnalyzer(){};
	
	public static StaticAnalyzer getInstance(){
		return singleton;
	}
	
	public void analyze(CallTree tree, String[] classpathes){
		addClasspath(classpathes);
		analyze(tree);
	}
	
	public void analyze(CallTree tree){
		// Depth-first walk without recursion: the current iterator is pushed before moving to the
		// one nextIterator returns for the node just read, and it is popped back once that level
		// runs out.
		Stack<CallTreeIterator> itStack = new Stack<CallTreeIterator>();
		CallTreeIterator it = tree.getTopNodeList().nodeIterator();
		while((it.hasNext())||(!itStack.isEmpty())){
			if(!it.hasNext()){
				it = itStack.pop();
				continue;
			}
			Node node = it.nextNode();
			if(node instanceof CallNode){
				CallNode call = (CallNode)node;
				Set<String> set = classMap.keySet();
				// Each class is looked up once; a class that fails to load is not stored, so it is
				// tried again at its next call node.
				if(!set.contains(call.getFullClassName())){
					JavaClass clazz = null;
					try {
						clazz = Repository.lookupClass(call.getFullClassName());
						classMap.put(call.getFullClassName(), clazz);
						Method[] methods = clazz.getMethods();
						for(int i=0; i<methods.length; i++){
							if(methods[i].getArgumentTypes().length > 0){
								StringBuffer buffer = new StringBuffer();
								for(int j=0; j<methods[i].getArgumentTypes().length; j++){
									buffer.append(methods[i].getArgumentTypes()[j]);
									buffer.append(",");
								}
								// The key joins the argument types with commas, e.g. m(String,
								// int) in a.B gives "a.B.m(java.lang.String,int)"; the substring
								// drops the trailing comma.
								methodMap.put(call.getFullClassName() 
										+ "." + methods[i].getName() + "(" 
										+ buffer.substring(0, buffer.length()-1) 
										+ ")" ,methods[i]);
							}
							else
								methodMap.put(call.getFullClassName() + "." + methods[i].getName() + "()" ,methods[i]);
						}
						
						
						
					} catch (ClassNotFoundException e) {
						System.err.println(call.getFullClassName()+"is not found.");
					}
				}

				
			}
			// This runs for every node, call node or not, so the walk comes back here after the
			// node's children.
			itStack.push(it);
			it = it.nextIterator();
		}
	}
	
	public void addClasspath(String[] pathes){
		// Null or empty input leaves the class path and the repository unchanged.
		if((pathes==null)||(pathes.length<=0)) return;
		
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<pathes.length; i++){
			buffer.append(pathes[i]);
			buffer.append(File.pathSeparator);
		}
		
		// Drops the trailing separator left by the loop, e.g. {"x.jar","y"} gives "x.jar:y" on Linux.
		String newPath = buffer.substring(0, buffer.length()-1);
		String currentClasspath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", currentClasspath + File.pathSeparator + newPath);
		// BCEL reads the class path only once, so it gets a repository on the new one.
		Repository.setRepository(SyntheticRepository.getInstance(new ClassPath(ClassPath.getClassPath())));
		System.out.println(System.getProperty("java.class.path"));
		
	}
	
	public void addClasspath(File[] pathes){
		
	}
	
	public void removeClasspath(String[] pathes){
		
	}
	
	private static StaticAnalyzer singleton = new StaticAnalyzer();
	
	private Map<String, JavaClass> classMap = new HashMap<String, JavaClass>();
	
	private Map<String, Method> methodMap = new HashMap<String, Method>();
	

}
