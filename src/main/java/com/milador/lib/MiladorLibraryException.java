/*
 * Checked exception that can carry an integer error code and a separately set formatted message,
 * along with the usual message and cause.
 */
package com.milador.lib;

public class MiladorLibraryException extends Exception {

    /**
     * Stays 0 unless it is set by the int constructor or by setErrorCode.
     */
    private int errorCode;

    /**
     * Null until setFormatedMessage is called, because no constructor fills it.
     */
    private String formatedMessage;

    public MiladorLibraryException() {
    }

    public MiladorLibraryException(int errorCode) {
        // For example, code 404 gives the message "Error Code:404".
        super("Error Code:" + errorCode);
        this.errorCode = errorCode;
    }

    public MiladorLibraryException(String message) {
        super(message);
    }

    public MiladorLibraryException(String message, Throwable cause) {
        super(message, cause);
    }

    public MiladorLibraryException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getFormatedMessage() {
        return formatedMessage;
    }

    public void setFormatedMessage(String formatedMessage) {
        this.formatedMessage = formatedMessage;
    }
}
