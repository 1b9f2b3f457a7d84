/*
 * Carries a log upload request: a begin and end time as text and a log level, with the rest of its
 * fields inherited from Timeout. Only getters are offered; toString appends Timeout's own text for
 * logging.
 */
package com.brirolor.mqtt.config;

/**
 * 系统日志上传
 *
 */
public final class SystemUploadLog extends Timeout {

    /**
     * 开始时间, 例如 "2020-01-02 08:00:00"
     */
    private String beginTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 日志等级 (1:INFO, 2:WARN, 4:ERROR)
     */
    private int logLevel;

    public final String getBeginTime() {
        return beginTime;
    }

    public final String getEndTime() {
        return endTime;
    }

    /**
     * Levels 1 and 4 match the numbered log folders that LogUtilTest reads for info and error
     * entries.
     */
    public final int getLogLevel() {
        return logLevel;
    }

    @Override
    public final String toString() {
        return "SystemUploadLog{" +
                "beginTime='" + beginTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", logLevel=" + logLevel +
                "} " + super.toString();
    }
}
