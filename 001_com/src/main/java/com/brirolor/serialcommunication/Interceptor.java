package com.brirolor.serialcommunication;

/**
 * Returning true stops the frame from reaching its tagged handler.
 */
public interface Interceptor {

    /**
     * 拦截过滤方法
     * 
     * @param action
     * @param frame
     */
    boolean intercept(String action, byte[] frame);
}
