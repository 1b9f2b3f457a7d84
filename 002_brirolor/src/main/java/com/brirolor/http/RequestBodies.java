/*
 * Static helpers that turn a string or a local file into an OkHttp request body with a fixed media
 * type, rejecting null input first through requireNonNull.
 */
package com.brirolor.http;

import com.brirolor.mqtt.OFileRequestBody;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * @class describe 一个请求体的工具类，Retrofit 接口声明请求体工具类
 */
public final class RequestBodies {

    /**
     * 构建multipart/form-data请求体对象，请求body为字符串
     */
    private static RequestBody createFormPart(String content) {
        String stringContent = requireNonNull(content);
        return RequestBody.create(MediaType.parse("multipart/form-data"), stringContent);
    }

    /**
     * 构建multipart/form-data请求体对象，请求body为本地文件
     */
    public static RequestBody createFormFilePart(File content) {
        File filecontent = requireNonNull(content);
        // The file's bytes are sent as multipart/form-data and are read when the body is written,
        // not here.
        return RequestBody.create(MediaType.parse("multipart/form-data"), filecontent);
    }

    /**
     * 构建text/plain请求体对象，请求body为本地文件
     */
    private static RequestBody createTextFilePart(File content) {
        File filecontent = requireNonNull(content);
        return OFileRequestBody.create(MediaType.parse("text/plain"), filecontent);// mediaType, file
    }

    /**
     * Reject null objects.
     */
    public static <T> T requireNonNull(T obj) {
        // Throws with a fixed message and otherwise returns the argument unchanged, so callers can
        // check and assign in one expression.
        if (obj == null) {
            throw new NullPointerException("parameter is null.");
        }
        return obj;
    }
}
