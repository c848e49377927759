/*
 * Adapts ClassGraph.getChildren as a traversal neighbor source; arguments that are not
 * ClassDescriptor fail the cast.
 */
package graph;

class ChildrenProvider implements traversal.Traversal.Neighbors {

    public static final ChildrenProvider INSTANCE = new ChildrenProvider();

    @Override
    public Iterable getNeighbors(Object o) {
        return ClassGraph.getChildren((declarations.ClassDescriptor) o);
    }

    public ChildrenProvider() { }
}
