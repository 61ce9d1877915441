/*
 * Holds the IM auth data for a token exchange. Only the chosen method's fields are set, and
 * BaseModel.body leaves the null ones out of the request.
 */
package com.ralnebex.redpacketsdk.bean;

/**
 * 换取红包token所需的IM认证数据
 */
public class TokenData {
    public String authMethod;
    // 云通讯(YTX)
    public String appId;
    public String userName;
    public String imToken;
    public String timestamp;
    // 环信(EaseMob)
    public String orgName;
    public String appName;
    public String appUserId;

    @Override
    public String toString() {
        return "TokenData{authMethod=" + authMethod + ", appId=" + appId + ", userName=" + userName
                + ", timestamp=" + timestamp + ", orgName=" + orgName + ", appName=" + appName
                + ", appUserId=" + appUserId + "}";
    }
}
