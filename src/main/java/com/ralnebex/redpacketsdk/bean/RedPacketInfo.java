/*
 * Carries a red packet, a transfer or the current user in one Parcelable bean with public fields.
 * The Parcel order is fixed: the constructor reads exactly the sequence that writeToParcel writes,
 * and payPwd and captcha are not part of it. BaseModel uses the same public fields by name, both
 * to build request bodies and to fill beans from answers.
 */
package com.ralnebex.redpacketsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 红包、转账及当前用户的数据
 */
public class RedPacketInfo implements Parcelable {
    public String redPacketId;
    public String redPacketAmount;
    public String redPacketGreeting;
    /**
     * const 单个，avg 普通群红包，rand 拼手气，randpri，member 专属
     */
    public String redPacketType;
    /**
     * Plain ints, so fill sets them with optInt, and a non-numeric value becomes 0.
     */
    public int totalCount;
    public int takenCount;
    public String totalMoney;
    public String myAmount;
    public String date;
    public String transferTime;
    public String tradeNo;
    public String groupId;
    public int chatType;
    public String messageDirect;
    public String senderId;
    public String senderNickname;
    public String senderAvatarUrl;
    public String receiverId;
    public String receiverNickname;
    public String receiverAvatarUrl;
    public String currentUserId;
    public String currentNickname;
    public String currentAvatarUrl;
    /**
     * 零钱支付时的支付密码、新设备的短信验证码，随发送请求发出，不写入 Parcel
     */
    public String payPwd;
    public String captcha;

    public RedPacketInfo() {
    }

    /**
     * Reads 20 strings and 3 ints in the order writeToParcel writes them. Adding or moving a field
     * means changing both methods in step; otherwise every later field is read with the wrong
     * value.
     */
    protected RedPacketInfo(Parcel in) {
        redPacketId = in.readString();
        redPacketAmount = in.readString();
        redPacketGreeting = in.readString();
        redPacketType = in.readString();
        totalCount = in.readInt();
        takenCount = in.readInt();
        totalMoney = in.readString();
        myAmount = in.readString();
        date = in.readString();
        transferTime = in.readString();
        tradeNo = in.readString();
        groupId = in.readString();
        chatType = in.readInt();
        messageDirect = in.readString();
        senderId = in.readString();
        senderNickname = in.readString();
        senderAvatarUrl = in.readString();
        receiverId = in.readString();
        receiverNickname = in.readString();
        receiverAvatarUrl = in.readString();
        currentUserId = in.readString();
        currentNickname = in.readString();
        currentAvatarUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(redPacketId);
        dest.writeString(redPacketAmount);
        dest.writeString(redPacketGreeting);
        dest.writeString(redPacketType);
        dest.writeInt(totalCount);
        dest.writeInt(takenCount);
        dest.writeString(totalMoney);
        dest.writeString(myAmount);
        dest.writeString(date);
        dest.writeString(transferTime);
        dest.writeString(tradeNo);
        dest.writeString(groupId);
        dest.writeInt(chatType);
        dest.writeString(messageDirect);
        dest.writeString(senderId);
        dest.writeString(senderNickname);
        dest.writeString(senderAvatarUrl);
        dest.writeString(receiverId);
        dest.writeString(receiverNickname);
        dest.writeString(receiverAvatarUrl);
        dest.writeString(currentUserId);
        dest.writeString(currentNickname);
        dest.writeString(currentAvatarUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Public and static as Parcelable requires. Because it is static, BaseModel.body and fill skip
     * it.
     */
    public static final Creator<RedPacketInfo> CREATOR = new Creator<RedPacketInfo>() {
        @Override
        public RedPacketInfo createFromParcel(Parcel in) {
            return new RedPacketInfo(in);
        }

        @Override
        public RedPacketInfo[] newArray(int size) {
            return new RedPacketInfo[size];
        }
    };
}
