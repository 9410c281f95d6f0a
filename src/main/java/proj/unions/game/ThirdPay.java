/*
 * Starts a purchase through UnionApiUtils.chargeApi. run joins the server, login, uuid, union and
 * item ids, the quantity and the current time with '#'. It passes that string through
 * StringDrivespac.create and sends it as user-defined info, together with the numeric server id,
 * uuid, price and role name.
 */
package proj.unions.game;

import com.dalrevex.UnionApiUtils;

import proj.unions.general.L;
import proj.unions.general.StringDrivespac;
import proj.unions.general.SuperTools;

public class ThirdPay {

    private String goodsNum;

    public static ThirdPay create(){
        return new ThirdPay();
    }

    public void run(String serverId
                    , String loginId
                    , String uuid
                    , String roleName
                    , int roleLv
                    , String itemId
                    , String itemName
                    , int ItemPrice
                    , int itemNum
                    , String extraMsg
                    , String paymentType
                    , String unionId)
    {
        SuperTools.getInstance().getCurActivity();
        goodsNum = String.valueOf(itemNum);

        // For example, "1#abc#42#u#item#2#" followed by the millisecond time; the timestamp makes
        // each call's string differ.
        String userDefineInfo = StringDrivespac.create(serverId + "#" + loginId + "#" + uuid
                                                        + "#" + unionId+"#" + itemId+"#" + goodsNum +
                                                        "#" + System.currentTimeMillis());

        L.d("======userDefineInfo:" + userDefineInfo);
        L.d("======userDefineInfo:" + userDefineInfo);

        final UnionApiUtils ugUtils = UnionApiUtils.getInstance();
        // Long.parseLong throws NumberFormatException for a non-numeric serverId or uuid, before
        // any charge call is made.
        ugUtils.chargeApi(Long.parseLong(serverId), ItemPrice, Long.parseLong(uuid), roleName
                           , "", "", userDefineInfo);
    }
}
