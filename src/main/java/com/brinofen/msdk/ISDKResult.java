package com.brinofen.msdk;

import java.util.Map;
import java.util.Set;

/**
 *【返回结果回调】
 *  自动获取图片验证码为byte[] retImage回调参数
 *
 */
public class ISDKResult {
    /**
     * 登录：返回状态为  1(登录成功)，否则可重新登录
     * @param result	[IN] 登录状态
     * @param msg	登录返回信息，包括错误信息
     * @param user	登录成功后返回的SDKUser
     */
    public boolean onLogin(int result, String msg, SDKUser user)
    {
        // Every callback in this class returns false by default, so a subclass overrides only the
        // results it cares about. The listener in SDK.loadData overrides onGameInfo alone.
        return false;
    }

    /**
     * 会话检测：返回状态为  1(当前用户的会话正常)，否则可重新登录
     * @param result	[IN] 校验状态
     * @param msg	校验返回信息，包括错误信息
     * @param user	该用户
     */
    public boolean onCheckLogin(int result, String msg, SDKUser user)
    {
        return false;
    }

    /**
     * 自动输入验证码返回结果：
     * @param codetyp	[IN] 验证码类型
     * @param result	[IN] 返回结果
     * @param msg	返回信息，包括错误信息
     */
    public boolean onNumberCode(String codetyp, int result, String msg)
    {
        return false;
    }

    /**
     * 绑定验证码返回结果：
     * @param codetyp	[IN] 验证码类型
     * @param number	[IN] 绑定的号码
     * @param result	[IN] 返回结果
     * @param msg	返回信息，包括错误信息
     */
    public boolean onBindNumberCode(String codetyp, String number, int result, String msg)
    {
        return false;
    }

    /**
     * 自动输入图片验证码返回结果：
     * @param codetyp	[IN] 验证码类型
     * @param result	[IN] 返回结果
     * @param msg	返回信息，包括错误信息
     * @param retImage 验证码图片
     */
    public boolean onImageCode(String codetyp, int result, String msg, byte[] retImage)
    {
        return false;
    }

    /**
     * 读取 游戏基本信息 的返回结果
     * @param result	返回状态，返回状态为  1(加载成功)，否则可重新加载
     * @param msg	返回信息，包括错误信息
     * @param gameInfo	SDK游戏基本信息
     */
    public boolean onGameInfo(int result, String msg, SDKGameInfo gameInfo)
    {
        return false;
    }

    /**
     * 获取 最近登录的游戏区服列表 的返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param resultList	返回 最近登录区服列表 的HashMap
     */
    public boolean onRecentServer(int result, String msg, Map<Integer, SDKServer> resultList)
    {
        return false;
    }

    /**
     * 获取推荐服的游戏区服列表 的返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param serverList	返回 推荐区服列表 的HashMap
     */
    public boolean onRecommendServer(int result, String msg, Map<Integer, SDKServer> serverList)
    {
        return false;
    }

    /**
     * 读取 游戏区服分组列表 的返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param groupList	返回 游戏区服分组列表 的HashMap
     */
    public boolean onServerGroupList(int result, String msg, Map<Integer, String> groupList)
    {
        return false;
    }

    /**
     * 读取 游戏区服列表 的返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param serverList	返回 游戏区服列表 的HashMap
     */
    public boolean onServerList(int result, String msg, Map<Integer, SDKServer> serverList)
    {
        return false;
    }

    /**
     * 提交 进入游戏 记录信息 返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param playUser	返回 玩家信息
     */
    public boolean onEnterGame(int result, String msg, SDKPlayUser playUser)
    {
        return false;
    }

    /**
     * 提交 游戏登录后开始游戏 记录信息 返回结果
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param playUser	返回 玩家信息
     */
    public boolean onInstallGame(int result, String msg, SDKPlayUser playUser)
    {
        return false;
    }

    /**
     * 返回绑定实名身份信息结果；
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     */
    public boolean onBindIdCard(int result, String msg)
    {
        return false;
    }

    /**
     * 返回绑定手机结果；
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param bindRes	绑定标志
     */
    public boolean onBindPhone(int result, String msg, boolean bindRes)
    {
        return false;
    }

    /**
     * 返回充值接口开关情况；
     * @param result	返回状态，
     * @param msg	返回信息，包括错误信息
     * @param switches	开关参数
     */
    public boolean onPaySwitch(int result, String msg, Set<String> switches)
    {
        return false;
    }

    /**
     * 微信支付响应结果：prepayId：支付的订单信息
     */
    public boolean onWechatPay(int result, String msg, String prepayId)
    {
        return false;
    }

    /**
     * 微信H5支付响应结果：mweb_url支付的订单信息，referer微信要求的refer
     */
    public boolean onWechatH5Pay(int result, String msg, String mweb_url, String referer)
    {
        return false;
    }

    /**
     * 支付宝Wap支付响应结果
     */
    public boolean onAlipayWapDirect(int result, String msg, String from)
    {
        return false;
    }

}
