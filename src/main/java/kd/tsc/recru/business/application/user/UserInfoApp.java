/*
 * Builds the current user's info map and adds an "img" entry holding an avatar URL. The stored
 * avatar path is used unchanged when it already contains "http". Otherwise it is made absolute
 * through UrlService, and a bundled default image is used when the user has no avatar path.
 */
package kd.tsc.recru.business.application.user;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

/**
 *
 * 获取用户信息及头像
 *
 */
public class UserInfoApp {

    /**
     * 获取用户头像
     *
     * @return 用户对象
     */
    public static  Map<String, Object> getUserInfo() {
               long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(currUserId);
        String imgURL;
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(currUserId), false);
        // A path containing "http" counts as already absolute, so it skips UrlService.
        if (userAvatarPathMap.get(currUserId)!=null&&(userAvatarPathMap.get(currUserId).contains("http") || userAvatarPathMap.get(currUserId).contains("https"))) {
            imgURL = userAvatarPathMap.get(currUserId);
        } else {
            imgURL = UrlService.getImageFullUrl(userAvatarPathMap.get(currUserId) == null ? "/images/pc/emotion/default_person_82_82.png" : userAvatarPathMap.get(currUserId));
        }
        userInfoByID.put("img",imgURL);
        return userInfoByID;
    }
}
