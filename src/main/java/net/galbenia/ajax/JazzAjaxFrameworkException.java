/*
 * Checked exception thrown by every registration method; it is built from either a message or a
 * wrapped cause.
 */
package net.galbenia.ajax;

/**
 * This exception is thrown to indicate a generic exception for the Jazz Ajax Framework.
 */
public class JazzAjaxFrameworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JazzAjaxFrameworkException(final String message)
	{
		super(message);
	}

	public JazzAjaxFrameworkException(final Throwable cause)
	{
		super(cause);
	}
}
