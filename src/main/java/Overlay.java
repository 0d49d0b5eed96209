/**
 * Declares no members of its own and only extends Theme.
 */
public interface Overlay extends Theme {}
