/*
 * Holds a platform reply's code, message and payload; only the payload is readable outside, and
 * toString prints all three for logging.
 */
package com.brirolor.http;

/**
 * 平台接口的统一返回体，data 为具体内容
 */
public final class ApiResponse<T> {

    int code;

    String message;

    T data;

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
