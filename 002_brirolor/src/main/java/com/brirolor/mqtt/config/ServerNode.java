/*
 * Holds one MQTT server endpoint's connection and topic settings, builds its tcp URI from ip and
 * port, and supports cloning that also copies the subscribed-topic array.
 */
package com.brirolor.mqtt.config;

import java.util.Arrays;

/**
 * 服务器节点信息
 *
 */
public final class ServerNode implements Cloneable {

    /**
     * 节点IP
     */
    String ip;

    /**
     * 节点端口号
     */
    int port;

    /**
     * 发送消息主题
     */
    String pubTopic;

    /**
     * 关注消息主题的列表
     */
    String[] subTopics;

    /**
     * 平台url路径
     */
    String platformURL;

    /**
     * 校时服务器
     */
    String ntpServer;

    public final String serverURI() {
        return "tcp://" + ip + ":" + port;
    }

    @Override
    public final String toString() {
        return "ServerNode{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", pubTopic='" + pubTopic + '\'' +
                ", subTopics=" + Arrays.toString(subTopics) +
                ", platformURL='" + platformURL + '\'' +
                ", ntpServer='" + ntpServer + '\'' +
                '}';
    }

    @Override
    public final Object clone() {
        ServerNode o = null;
        try {
            o = (ServerNode) super.clone();
            // Copies the topic array so that changing the clone's list leaves this node's list
            // untouched; the plain super clone would share it.
            o.subTopics = this.subTopics.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public final String platformURL() {
        return platformURL;
    }

    public final String pubTopic() {
        return pubTopic;
    }

    public final String ntpServer() {
        return ntpServer;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this node.
     */
    public final String[] subTopics() {
        return subTopics;
    }
}
