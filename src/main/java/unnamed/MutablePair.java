/*
 * Two public mutable slots of independent types, set at construction.
 */
package unnamed;

/**
 * Holds two objects.
 */
public final class MutablePair<T1, T2> {
	
	public T1 first;
	public T2 second;
	 
	public MutablePair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}
}
