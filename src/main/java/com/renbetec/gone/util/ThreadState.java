package com.renbetec.gone.util;

/**
 * Call restore after bind so the thread gets back its earlier state.
 */
public interface ThreadState {
	/**
	 * Binds this state to the current thread.
	 */
	void bind();

	/**
	 * Restores the state the current thread had before {@link #bind bind()}.
	 */
	void restore();

	/**
	 * Clears the state held for the current thread.
	 */
	void clear();
}
