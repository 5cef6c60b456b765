/*
 * A mutable holder of two values of independent types, each read and replaced through its own
 * getter and setter.
 */
package bralazo.utility;

public class Pair<O1, O2> {
    private O1 first;
    private O2 second;

    public Pair(O1 o1, O2 o2) {
        this.first = o1;
        this.second = o2;
    }

    public O1 getFirst() {
        return this.first;
    }

    public void setFirst(O1 o1) {
        this.first = o1;
    }

    public O2 getSecond() {
        return this.second;
    }

    public void setSecond(O2 o2) {
        this.second = o2;
    }

}
