package app.di;

/**
 * Marks the hand-written factories of the dependency graph: classes whose static create methods
 * build an object from the dependencies passed in.
 */
public interface ProviderFactory {
}
