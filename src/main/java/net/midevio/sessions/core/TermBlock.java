package net.midevio.sessions.core;

/**
 * Has no methods; Prose and Technical both implement it.
 */
public interface TermBlock {
}
