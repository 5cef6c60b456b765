package bralazo.diagram.sequencediagram.filter;

/**
 * This class is to filter the objectGroupions which caller or callee object
 * in the call tree meets the rule.
 */
public interface IObjectFilter extends ISequenceFilter {

}
