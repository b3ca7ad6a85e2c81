/*
 * Registration message of the line protocol, carrying a key, an account and device details. Its
 * five elements follow the common header in the order that appendFields writes them.
 */
package com.ai.ipu.push.server.define.prot;

import com.ai.ipu.push.server.util.PushConstant;

/**
 * 注册消息
 */
public class RegisterMessage extends AbstractMessage {
    private String key;
    private String account;
    private String deviceId;
    private String deviceType;
    private String deviceModel;

    @Override
    public String getType() {
        return PushConstant.TYPE_REGISTER;
    }

    @Override
    protected void appendFields(StringBuilder xml) {
        // This order fixes the element order in the serialized line. Unset fields still appear, as
        // empty elements.
        append(xml, "key", key);
        append(xml, "account", account);
        append(xml, "deviceId", deviceId);
        append(xml, "deviceType", deviceType);
        append(xml, "deviceModel", deviceModel);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Device type and model have no getters; they are used only in the XML.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
