package com.brirolor.serialcommunication;

/**
 * Unchecked error carrying one of the CODE_ values so callers can tell init states apart.
 */
public class SerialPortException extends RuntimeException {

    public static final int CODE_INITERROR = 1001;
    public static final int CODE_INITIALIZINGERROR = 1002;
    public static final int CODE_485NOTINITIALIZINGERROR = 1003;

    /**
     * Stays 0 only if no constructor set it; every constructor shown assigns it.
     */
    private int errorCode = 0;

    public int getErrorCode() {
        return errorCode;
    }

    public SerialPortException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public SerialPortException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public SerialPortException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public SerialPortException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }
}
