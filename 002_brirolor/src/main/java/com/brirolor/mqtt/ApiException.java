/*
 * Unchecked exception tagged with an int code. The public constants give the codes used in this
 * package, and the only public constructor takes a code and a message.
 */
package com.brirolor.mqtt;

/**
 * 自定义异常类
 *
 */
public final class ApiException extends RuntimeException {

    public static final int CODE_ARGUMENT = 1001;
    public static final int CODE_TIMEOUT = 1003;
    public static final int CODE_SEND_FAILED = 1010;
    public static final int CODE_FILE_ERROR = 1011;
    public static final int CODE_PARSE_ERROR = 1012;
    /**
     * Thrown by ApiRegistry when two handler methods declare the same api number.
     */
    public static final int CODE_API_REPEATED = 1050;

    protected int code;

    private ApiException(int code) {
        this.code = code;
    }

    public ApiException(int code,String message) {
        super(message);
        this.code = code;
    }

    private ApiException(int code,String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    private ApiException(int code,Throwable cause) {
        super(cause);
        this.code = code;
    }

    private int getCode() {
        return code;
    }

}
