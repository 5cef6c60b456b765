/*
 * Base for GUI filter entries: it stores the name of the diagram a filter targets, and each
 * subclass must supply the core ISequenceFilter it built.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import bralazo.diagram.sequencediagram.filter.ISequenceFilter;

public abstract class SequenceFilter {

	private String targetDiagram;
	
	public SequenceFilter(String DiagramName){
		this.targetDiagram = DiagramName;
	}
	
	public abstract ISequenceFilter getFilter();
	
	public String getDiagramName(){
		return this.targetDiagram;
	}
}
