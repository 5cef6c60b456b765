package bralazo.diagram.sequencediagram.filter;

/**
 * This interface is to filter the call-tree noe for the sequence-diagram.
 * This filter can be used as the object rule which select the caller or callee of node.
 */

public interface ISequenceFilter {
}
