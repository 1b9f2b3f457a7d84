package com.brirolor.mqtt;

import com.brirolor.http.ApiResponse;
import com.brirolor.mqtt.config.ServerNode;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * VK设备接口定义
 */
interface MqttApi {
    /**
     * 获取mqtt任务地址
     * @param num 设备编号
     * @return 服务节点对象 {@link ServerNode}
     */
    @GET("/v1/Mqtt/getSevice")
    Call<ApiResponse<ServerNode>> getSevice(@Query("num") String num);

    /**
     * 批量上传日志
     * @param file 日志压缩文件
     * @param num 设备编号
     * @return 是否上传成功
     */
    @POST("v1/Log/Upload")
    Call<ApiResponse<Boolean>> uploadLog(@Query("num") String num,
                                         @Query("code") String code,
                                         @Query("level") int level,
                                         @Query("beginTime") String beginTime,
                                         @Query("endTime") String endTime,
                                         @Body RequestBody file);


}
