/*
 * Enum of three constants, TWO, THREE and FOUR, with no fields or methods.
 */
package fenravik;

public enum BlankCount {
    TWO, THREE, FOUR
}
