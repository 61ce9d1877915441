package com.ralnebex.redpacketsdk;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

/**
 * 由宿主App实现，提供当前用户的信息
 */
public interface RPInitRedPacketCallback {

    /**
     * @return 当前用户的 currentUserId、currentNickname、currentAvatarUrl
     */
    RedPacketInfo initCurrentUserSync();
}
