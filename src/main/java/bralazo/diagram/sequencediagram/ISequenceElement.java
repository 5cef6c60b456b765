package bralazo.diagram.sequencediagram;

/**
 * シーケンス要素を意味するインターフェースです。<br>
 * @see bralazo.diagram.sequencediagram.Sequence
 * @see bralazo.diagram.sequencediagram.SequenceBlock
 */
public interface ISequenceElement {

}
