/*
 * Stand-in for the maker's library class of the same name, which can't be had: an unchecked
 * exception with the constructors this project calls.
 */
package it.norvitra.lib.exception;

public class SystemException extends RuntimeException {

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}
}
