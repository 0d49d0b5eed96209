/**
 * Adds no members; implementing it brings in Style's constants.
 */
public interface Theme
extends Style {
}
