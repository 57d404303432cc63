/*
 * Checked exception with no message, cause or fields of its own.
 */
package error;

public final class ConversionException extends Exception {}
