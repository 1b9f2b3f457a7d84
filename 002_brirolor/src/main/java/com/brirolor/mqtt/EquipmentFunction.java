/*
 * Receives platform messages through ApiMethod-annotated handlers, one per function code, and
 * passes their data to every listener in EquipmentPublic.listeners. The post handler only forwards
 * the body. The send and unlock handlers first drop any message whose payload reports a timeout
 * against the message time. They then publish a reply with the same api code and message id
 * through VKCommunication, and an ApiException from publishing is logged.
 */
package com.brirolor.mqtt;

import com.google.gson.Gson;

import com.brirolor.log.LogUtil;

/**
 * 设备端点调用的接口方法
 * {@link #handleCustomDataSend(ApiMessage)}
 */
@SuppressWarnings("unused")
public class EquipmentFunction {

    /**
     * IOT平台主动上报的设备自定义数据
     * @param messageBean body是String类型(可以为空字符串)
     */
    @ApiMethod(api = FunctionCodes.CODE_CUSTOM_DATA_POST)
    private void handleCustomDataPost(ApiMessage<String> messageBean) {
        LogUtil.info("EquipmentFunction#equipmentCustomDataPost：" + messageBean.getId());
        // Passes the body unchanged, so listeners may receive an empty string.
        for (IEquipmentFunctionListener listener : EquipmentPublic.listeners) {
            listener.onEquipmentCustomData(messageBean.getTime(), messageBean.getBody());
        }
    }

    /**
     * IOT平台向设备发送自定义数据
     * @param messageBean body是DataPayload类型(data可能为空字符串)
     */
    @ApiMethod(api = FunctionCodes.CODE_CUSTOM_DATA_SEND)
    private void handleCustomDataSend(ApiMessage<DataPayload> messageBean) {
        LogUtil.info("EquipmentFunction#equipmentCustomDataSend：" + messageBean.getId());
        DataPayload payload;
        // A timed-out message is logged and dropped: no reply is published and no listener runs.
        if ((payload = messageBean.getBody()).isTimeout(messageBean.getTime())) {
            LogUtil.info("EquipmentFunction#equipmentCustomDataSend Timeout:" + messageBean.getId() + ",time:" +
                    payload.getTimeout() + "/" + messageBean.getTime() + "/" + System.currentTimeMillis());
            return;
        }
        // The reply body is left unset, so only the api code, reply mode and id tell the platform
        // the data arrived.
        ApiMessage<Boolean> replyObj = new ApiMessage<>(messageBean.getApi(), MessageMode.MDOE_REPLY.value, messageBean.getId());
        try {
            // The reply goes out before listeners run; if publish throws ApiException, no listener
            // is told of the data.
            VKCommunication.publish(new Gson().toJson(replyObj));
            for (IEquipmentFunctionListener listener :
                    EquipmentPublic.listeners) {
                listener.onEquipmentCustomData(messageBean.getTime(), payload.getData());
            }
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.error("EquipmentFunction#equipmentCustomDataSend error：" + e.getMessage());
        }
    }

    /**
     * IOT平台向设备发送开锁指令
     * @param messageBean body是DataPayload类型(data可能为空字符串)
     */
    @ApiMethod(api = FunctionCodes.CODE_EQUIPMENT_UNLOCK)
    private void handleEquipmentUnlock(ApiMessage<DataPayload> messageBean) {
        LogUtil.info("EquipmentFunction#equipmentUnlock：" + messageBean.toString());
        DataPayload payload;
        if ((payload = messageBean.getBody()).isTimeout(messageBean.getTime())) {
            LogUtil.info("CommonFunction#equipmentUnlock Timeout:" + messageBean.getId() + ",time:" +
                    payload.getTimeout() + "/" + messageBean.getTime() + "/" + System.currentTimeMillis());
            return;
        }
        try {
            // Starts true, so with no registered listeners the unlock is reported as successful.
            boolean result = true;
            for (IEquipmentFunctionListener listener :
                    EquipmentPublic.listeners) {
                // Every listener is called even after one returns false, and a single false makes
                // the reply false.
                if (!listener.onEquipmentUnlock(payload.getData())) {
                    result = false;
                }
            }
            // Unlike the send handler, the reply is built after the listeners because it carries
            // their combined result.
            ApiMessage<Boolean> replyObj = new ApiMessage<>(messageBean.getApi(), MessageMode.MDOE_REPLY.value, messageBean.getId());
            replyObj.setBody(result);
            VKCommunication.publish(new Gson().toJson(replyObj));
        } catch (ApiException e) {
            e.printStackTrace();
            LogUtil.error("EquipmentFunction#equipmentUnlock error：" + e.getMessage());
        }
    }
}
