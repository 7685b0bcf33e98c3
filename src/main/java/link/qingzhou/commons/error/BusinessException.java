/*
 * Checked exception that carries an error code and message by wrapping a CommonError: either an
 * EmBussinessError constant passed in, or an anonymous one built from a code and message. The
 * getters read straight through to the wrapped error, so the exception reports whatever that error
 * holds at the time it is read. An optional object can be carried alongside for whoever handles
 * the exception.
 */
package link.qingzhou.commons.error;

public class BusinessException extends Exception implements CommonError {
    private CommonError commonError;
    /**
     * Optional extra data passed with the error; null unless given to the constructor or the
     * setter.
     */
    private Object object;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public BusinessException(CommonError commonError) {
        this.commonError = commonError;
    }

    public BusinessException(CommonError commonError, Object object) {
        this.commonError = commonError;
        this.object = object;
    }

    public BusinessException(String message, CommonError commonError) {
        // Keeps the given CommonError's code with this message; the CommonError itself is left
        // as it is.
        this(commonError.getErrorCode(), message);
    }

    /**
     * The code comes from UNKNOW_ERROR, so new BusinessException("x") reports code 10002 with
     * message x.
     */
    public BusinessException(final String message) {
        this.commonError = new CommonError() {
            @Override
            public int getErrorCode() {
                return EmBussinessError.UNKNOW_ERROR.getErrorCode();
            }

            @Override
            public String getErrorMsg() {
                return message;
            }

            @Override
            public CommonError setErrorCode(int errorCode) {
                return null;
            }

            @Override
            public CommonError setErrorMsg(String errorMsg) {
                return null;
            }
        };
    }

    public BusinessException(final int errorCode, final String message) {
        this.commonError = new CommonError() {
            @Override
            public int getErrorCode() {
                return errorCode;
            }

            @Override
            public String getErrorMsg() {
                return message;
            }

            @Override
            public CommonError setErrorCode(int errorCode) {
                return null;
            }

            @Override
            public CommonError setErrorMsg(String errorMsg) {
                return null;
            }
        };
    }

    @Override
    public int getErrorCode() {
        return this.commonError.getErrorCode();
    }

    @Override
    public String getErrorMsg() {
        return this.commonError.getErrorMsg();
    }

    @Override
    public CommonError setErrorCode(int errorCode) {
        return null;
    }

    @Override
    public CommonError setErrorMsg(String errorMsg) {
        // Passes the message to the wrapped error and returns this exception. For the anonymous
        // errors built by the constructors here, that setter does nothing, so the message stays as
        // constructed.
        this.commonError.setErrorMsg(errorMsg);
        return this;
    }
}
