package net.galbenia.ajax.javascript;

/** 
 * An exception thrown by the <code>JavaScriptService</code> when erroneous data is given
 * to the service when calling its API.
 */
public class JavaScriptServiceException extends Exception {
    
    private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for JavaScriptServiceException
	 * 
	 * @param message the given message for the exception
	 */
	public JavaScriptServiceException(String message){
		super(message);
	}	

	/**
	 * Constructor for JavaScriptServiceException with a cause
	 * 
	 * @param cause the given cause for the exception
	 */
	public JavaScriptServiceException(Throwable cause) { 
        super(cause);   
    }

}
