/*
 * Provides one process-wide OkHttp client, built lazily on the first getInstance call through a
 * holder class. The constructor adds a logging interceptor at BASIC level and a 30-second connect
 * timeout. When both a trust manager and an SSL context can be created, it also installs an SSL
 * socket factory backed by the platform's default trust store, plus the default hostname verifier.
 * clone makes a copy with its own OkHttpClient rebuilt from this one's settings and, while weak
 * references are enabled, remembers the latest copy; clone and the weak-reference switch share a
 * lock on okHttpClient.
 */
package com.brirolor.http;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * @class describe OkHttp3 框架的一个高度封装
 */
public final class HttpClient implements Cloneable {

    /**
     * Applies only to the connect timeout; read and write timeouts stay at OkHttp's defaults.
     */
    private final static int CONNECT_TIMEOUT_SECONDS = 30; // 设置连接超时

    /**
     * OkHttp客户端框架对象 初始化与Call、Response无关的配置
     */
    public OkHttpClient okHttpClient;

    /**
     * Set by clone to the most recent copy while weakRefEnabled is true, held weakly so that copy
     * can still be garbage-collected.
     */
    private WeakReference<HttpClient> cloneRef;
    private boolean weakRefEnabled = true;

    private HttpLoggingInterceptor loggingInterceptor;

    /**
     * 单例模式的实现
     */
    public static HttpClient getInstance() {
        // 第一次调用时创建单例，同时创建与之相对应的OkHttpClient框架对象
        return ClientHolder.INSTANCE;
    }

    /**
     * @class describe 用于单例的同步安全实现
     */
    private static final class ClientHolder {
        /**
         * The JVM initializes this on first use of ClientHolder, and class initialization is
         * serialized, so concurrent first calls to getInstance still share one instance.
         */
        private static final HttpClient INSTANCE = new HttpClient();
    }

    private HttpClient() {
        this.loggingInterceptor = new HttpLoggingInterceptor();
        // 请求日志级别 Level.BASIC
        this.loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // The initializers of the hostnameVerifier and trustManager fields run before this
        // constructor body, so trustManager is already set here even though it is declared further
        // down.
        SSLContext sslContext = createSslContext();
        // If either piece came back null, OkHttp's own default TLS setup is left in place.
        if (null != sslContext && null != trustManager) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                          .hostnameVerifier(hostnameVerifier);
        }

        this.okHttpClient = builder.build();
    }


    /**
     * 主机名校验，使用系统默认实现
     */
    HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * 证书校验，使用系统默认的信任库
     */
    X509TrustManager trustManager = createDefaultTrustManager();

    /**
     * A null KeyStore makes the factory load the platform's default trust store; the first
     * X509TrustManager offered is returned, and null comes back if there is none or if the
     * algorithm or store fails.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses no client key managers (null) and checks servers with trustManager; any failure prints
     * the stack trace and returns null, which makes the constructor skip the custom socket
     * factory.
     */
    private SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }

        return sslContext;
    }

    /**
     * @return OkHttpClient请求连接客户端 封装(OkHttpClient3)
     */
    private OkHttpClient getOkHttpClient() {
        return this.okHttpClient;
    }

    /**
     * 重新设置 Log 级别
     *
     * @param level okhttp3.logging.HttpLoggingInterceptor.Level
     */
    private void setLogLevel(HttpLoggingInterceptor.Level level) {
        this.loggingInterceptor.setLevel(level);
    }

    private HttpLoggingInterceptor getLoggingInterceptor() {
        return loggingInterceptor;
    }

    private void setWeakRefEnabled(boolean enabled) {

        // Takes the same lock as clone, so the switch cannot change between clone's check of
        // weakRefEnabled and its write to cloneRef.
        synchronized (okHttpClient) {

            this.weakRefEnabled = enabled;
        }
    }

    /**
     * 启用弱引用，默认为启用
     */
    private void enableWeakRef() {
        setWeakRefEnabled(true);
    }

    /**
     * 关闭弱引用
     */
    private void disableWeakRef() {
        setWeakRefEnabled(false);
    }

    @Override
    protected final Object clone() {
        synchronized (okHttpClient) {
            /* 隐式的创建一个相类似的副本 */
            HttpClient httpClient;
            try {
                // super.clone copies fields shallowly, so the copy starts out sharing
                // okHttpClient, loggingInterceptor and cloneRef; the two lines after the try block
                // replace the first two.
                httpClient = (HttpClient) super.clone();/* 调用对象的clone用于拷贝副本 */
            } catch (CloneNotSupportedException e) {
                // Cannot occur because the class implements Cloneable, so it is rethrown as an
                // unchecked error.
                throw new AssertionError(e);
            }

            // newBuilder starts from this client's configuration, keeping its interceptors,
            // timeout and TLS settings, and the built client shares its connection pool and
            // dispatcher.
            httpClient.okHttpClient = this.okHttpClient.newBuilder().build();
            httpClient.loggingInterceptor = new HttpLoggingInterceptor();

            // Only the last copy is remembered; each new clone overwrites the earlier reference.
            if (this.weakRefEnabled) {
                /* 记录最近一次克隆出的副本 */
                this.cloneRef = new WeakReference<HttpClient>(httpClient);
            }

            return httpClient;
        }
    }

}
