/*
 * Built-in handlers for api numbers 1 to 3, registered by CallbackHandler before any configured
 * class. Each builds a reply ApiMessage with the request's api and id and mode MDOE_REPLY, then
 * publishes it as JSON through VKCommunication. Number 1 echoes test data, 2 acknowledges and then
 * uploads log files on a background thread, and 3 acknowledges and may reboot the device. Publish
 * failures are caught and logged.
 */
package com.brirolor.mqtt;

import com.google.gson.Gson;

import com.brirolor.log.LogManager;
import com.brirolor.log.LogUtil;
import com.brirolor.mqtt.config.SystemControl;
import com.brirolor.mqtt.config.SystemTest;
import com.brirolor.mqtt.config.SystemUploadLog;

import java.io.File;
import java.io.IOException;

/**
 * 公用功能
 *
 */
public class CommonFunction {

    CommonFunction() {
    }

    @ApiMethod(api = 1)
    private void systemTest(final ApiMessage<SystemTest> api) {
        LogUtil.info("CommonFunction#systemTest:" + api.toString());
        final SystemTest args = api.getBody();
        // isTimeout is given the send time in milliseconds, and a request judged stale gets no
        // reply at all.
        if (args.isTimeout(api.getTime())) {
            LogUtil.info("CommonFunction#systemTest Timeout:" + api.getId() + ",time:" + args.getTimeout() + "/" + api.getTime() + "/" + System.currentTimeMillis());
            return;
        }
        final ApiMessage message = new ApiMessage<>(api.getApi(), MessageMode.MDOE_REPLY.value, api.getId());
        message.setBody(api.getBody().getData());
        try {
            VKCommunication.publish(new Gson().toJson(message));
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.info("CommonFunction#systemTest error:" + e.getMessage());
        }
    }

    @ApiMethod(api = 2)
    private void systemUploadLog(ApiMessage<SystemUploadLog> api) {
        LogUtil.info("CommonFunction#systemUploadLog:" + api.toString());
        //先回复内容收到。
        final ApiMessage replyApi = new ApiMessage<>(api.getApi(), MessageMode.MDOE_REPLY.value, api.getId());
        try {
            VKCommunication.publish(new Gson().toJson(replyApi));
            final SystemUploadLog body = api.getBody();
            startUploadThread(body);
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.error("CommonFunction#systemUploadLog error :" + e.getMessage());
        }
    }

    private void startUploadThread(SystemUploadLog request) {
        new Thread(new Runnable() {
            public void run() {
                boolean isSplit;
                String beginTime = request.getBeginTime();
                // beginTime must hold at least 10 characters, the day; without it there is no file
                // to upload. For "2020-01-02 08:00" the file is VKDEBUG-2020-01-02.txt.
                if (beginTime == null || beginTime.length() < 10) {
                    LogUtil.error("CommonFunction#systemUploadLog beginTime error :" + beginTime);
                    return;
                }
                final String datetime = beginTime.substring(0, 10);
                // logLevel is put into the path exactly as sent in the request; uploadLogFile
                // checks that the resolved file stays under LOG_DIR.
                String path = LogManager.LOG_DIR + request.getLogLevel() + LogManager.LOG_FILE_PREFIX + "-" + datetime;

                String filePath = path + ".txt";
                int i = 1;
                // Uploads the base file, then path-1.txt, path-2.txt and so on while each uploaded
                // file exceeds the size limit. A missing file, a file outside the log directory or
                // a file within the limit ends the loop.
                do {
                    //判断文件大小
                    isSplit = uploadLogFile(request, filePath);
                    if (isSplit) {
                        filePath = path + "-" + i + ".txt";
                        i += 1;
                    }
                } while (isSplit);
            }
        }).start();

    }

    /**
     * @param request  请求操作内容
     * @param filePath 日志文件地址
     * @return 如果单次文件内容不够则返回true ，否则返回false
     */
    private boolean uploadLogFile(SystemUploadLog request, String filePath) {
        File logFile = new File(filePath);
        if (!isInsideLogDir(logFile)) {
            LogUtil.error("EquipmentFunction#systemUploadLog File outside log directory!");
            return false;
        }
        boolean exists = logFile.exists();
        if (exists) {
            VKCommunication.uploadLog(request.getLogLevel(), request.getBeginTime(), request.getEndTime(), logFile);
            // A file larger than LogManager's limit means the log went on into a further part.
            return logFile.length() > LogManager.MAX_FILE_BYTES;
        } else
            LogUtil.error("EquipmentFunction#systemUploadLog File not exists!");
        return false;
    }

    /**
     * Compares canonical paths, with "..", "." and symbolic links resolved, so the resolved file
     * must sit under LOG_DIR. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideLogDir(File file) {
        try {
            String base = new File(LogManager.LOG_DIR).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling directory whose name only begins with the
            // same text from matching.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @ApiMethod(api = 3)
    private void systemControl(ApiMessage<SystemControl> api) {
        LogUtil.info("CommonFunction#systemControl:" + api.toString());
        final SystemControl sc = api.getBody();
        if (sc.isTimeout(api.getTime())) {
            LogUtil.info("CommonFunction#systemControl Timeout:" + api.getId() + ",time:" + sc.getTimeout() + "/" + api.getTime() + "/" + System.currentTimeMillis());
            return;
        }
        ApiMessage message = new ApiMessage<>(api.getApi(), MessageMode.MDOE_REPLY.value, api.getId());
        // The reply reports true before the control code is acted on, so the acknowledgement is
        // sent even ahead of a reboot.
        message.setBody(true);
        try {
            VKCommunication.publish(new Gson().toJson(message));
            // After EquipmentPublic.uninit clears the monitor, control codes are acknowledged but
            // not carried out.
            if (MonitorHolder.monitor == null) {
                return;
            }
            switch (api.getBody().getCtrlCode()) {
                case SystemControl.REBOOT://重启
                    try {
                        // Needs su to be available on the device. A failure to start the command
                        // is only printed, and other control codes do nothing.
                        Runtime.getRuntime().exec("su -c reboot");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
            }
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.error("CommonFunction#systemControl error:" + e.getMessage());
        }
    }

}
