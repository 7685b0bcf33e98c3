/*
 * Contract for an error that carries an integer code and a message, with setters for both.
 */
package link.qingzhou.commons.error;

public interface CommonError {
    int getErrorCode();

    String getErrorMsg();

    CommonError setErrorCode(int errorCode);

    CommonError setErrorMsg(String errorMsg);
}
