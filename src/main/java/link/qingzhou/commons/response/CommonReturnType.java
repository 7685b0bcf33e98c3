/*
 * Builds the uniform code, message and data response envelope. Every factory goes through
 * create(int, String, Object). create(data) fills in code 200 and "success". The failWith variants
 * take the code from a CommonError or an explicit int and the message from the error or the
 * caller, and always leave data null. The public no-arg constructor and setters let an instance
 * also be filled in field by field.
 */
package link.qingzhou.commons.response;

import link.qingzhou.commons.error.CommonError;

/**
 * 统一返回体 {code, msg, data}; code 200 表示成功
 */
public class CommonReturnType {
    public static final int SUCCESS = 200;

    private int code;
    private String msg;
    private Object data;

    public CommonReturnType() {
    }

    public static CommonReturnType create(Object data) {
        return create(SUCCESS, "success", data);
    }

    public static CommonReturnType create(int code, String msg, Object data) {
        CommonReturnType type = new CommonReturnType();
        type.setCode(code);
        type.setMsg(msg);
        type.setData(data);
        return type;
    }

    public static CommonReturnType failWith(CommonError error) {
        return create(error.getErrorCode(), error.getErrorMsg(), null);
    }

    public static CommonReturnType failWith(CommonError error, String msg) {
        return create(error.getErrorCode(), msg, null);
    }

    public static CommonReturnType failWith(int code, String msg) {
        return create(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
