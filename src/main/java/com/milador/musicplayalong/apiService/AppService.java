/*
 * Declares the app's server API as a Retrofit interface in which every method is an HTTP POST to a
 * path relative to the client's base URL, with the request body taken from the @Body argument and
 * every response wrapped in PackedData<T>. Most methods return an RxJava Observable, which sends
 * its request only when subscribed. syncGetProductDetail, syncFetchItemDownload and
 * syncFetchItemDownloadList return a Retrofit Call instead, which the caller runs with execute or
 * enqueue. Some endpoints exist under several versioned paths side by side, and a few paths are
 * bound to two methods that differ only in return wrapper or body type. No method declares
 * headers; the access token and the other headers come from an OkHttp interceptor such as
 * HeaderInterceptor.
 */
package com.milador.musicplayalong.apiService;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.entity3.AppVersion;
import com.milador.musicplayalong.common.appmodel.entity3.AuthCodeEntity;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorSongList;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.BindAcountReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindListEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindTeacherResult;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaEntity;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.Course;
import com.milador.musicplayalong.common.appmodel.entity3.CreditHistory;
import com.milador.musicplayalong.common.appmodel.entity3.DealerDataSet;
import com.milador.musicplayalong.common.appmodel.entity3.DealerInfo;
import com.milador.musicplayalong.common.appmodel.entity3.FavorResult;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appmodel.entity3.PackedBanzdoUserRelations;
import com.milador.musicplayalong.common.appmodel.entity3.PackedFavorite;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistJson;
import com.milador.musicplayalong.common.appmodel.entity3.ProductRecommend;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistLink;
import com.milador.musicplayalong.common.appmodel.entity3.SignInReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.appmodel.entity3.TransOrderHistory;
import com.milador.musicplayalong.common.appmodel.entity3.UserGifts;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.milador.musicplayalong.common.appmodel.entity3.WeChatInfo;
import com.milador.musicplayalong.common.appmodel.entity3.WechatSignInEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Path strings are sent exactly as written, so spellings such as Vertify, Activitie, Recieve and
 * Recommand are part of the URL, and changing them changes the request target. Methods with no
 * parameter still POST, with an empty body, so any user context they need has to travel in
 * headers. Overloads share a Java name but not always a path: asyncFetchUser() posts to
 * api/Member_v2/Info, while asyncFetchUser(Map) posts to api/Activitie/Info.
 */
public interface AppService {

    /**************************
     * 1.會員資訊
     *************************/

    //1.會員註冊
    @POST("api/v3_6/Member/SignUp")
    Observable<PackedData<GartetorUser>> signUp(@Body HashMap<String, String> params);

    //2.會員登入
    @POST("api/Member_v2/SignIn")
    Observable<PackedData<GartetorUser>> signIn(@Body Map<String, String> params);

    //2.1會員登入
    @POST("api/v3_9/Member/SignIn")
    Observable<PackedData<GartetorUser>> signInV3(@Body SignInReqEntity data);

    //2.2微信授權碼登入
    @POST("api/v3_9/Member/SignInByWechatCode")
    Observable<PackedData<WechatSignInEntity>> signInByWeChatCode(@Body Map<String, String> map);

    //3.第三方登入
    @POST("api/Member_v2/SignInBySocialMedia")
    Observable<PackedData<GartetorUser>> socialSignIn(@Body Map<String, Object> params);

    //3.1 第三方登入(WeChat)
    @POST("api/Member_v2/WechatSignIn")
    Observable<PackedData<GartetorUser>> weChatSignIn(@Body Map<String, String> params);

    //3.2 取得微信資訊
    @POST("api/Member_v2/GetWechatInfo")
    Observable<PackedData<WeChatInfo>> getWeChatInfo(@Body Map<String, String> params);

    //4.檢查第三方帳號
    @POST("api/v3_9/Member/CheckSocialMedia")
    Observable<PackedData<CheckSocialMediaEntity>> checkSocialMedia(@Body CheckSocialMediaReqEntity reqEntity);

    //4.1第三方帳號綁定
    @POST("api/Member_v2/BindingAccount")
    Observable<PackedData<GartetorUser>> bindAccount(@Body Map<String, Object> params);

    //5.第三方帳號解除綁定
    @POST("api/Member_v2/UnBindingAccount")
    Observable<PackedData<GartetorUser>> unBindAccount(@Body Map<String, String> params);

    //6.檢查會員是否已綁定第三方帳號
    @POST("api/Member_v2/CheckBinding")
    Observable<PackedData<String>> checkBinding(@Body Map<String, Object> params);

    //6.1取得會員已綁定的第三方帳號
    @POST("api/MemberBinding/GetAll")
    Observable<PackedData<BindListEntity>> getBindList();

    //6.2第三方帳號綁定
    @POST("api/MemberBinding/BindingAccount")
    Observable<PackedData<BindListEntity>> bindingAccount(@Body BindAcountReqEntity data);

    //6.3第三方帳號解除綁定
    @POST("api/MemberBinding/UnBindingAccount")
    Observable<PackedData<BindListEntity>> unBindingAccount(@Body Map<String, String> data);

    //9.修改會員基本資料
    @POST("api/Member_v2/Edit")
    Observable<PackedData<GartetorUser>> asyncUpdateUserData(@Body HashMap<String, Object> params);

    //11.取得會員資料
    @POST("api/Member_v2/Info")
    Observable<PackedData<GartetorUser>> asyncFetchUser();

    //12.取得會員下載哪些產品
    @POST("api/My/OwnProduct")
    Observable<PackedData<List<OwnProduct>>> getMyOwnProducts();

    //12.取得會員下載哪些產品
    @POST("api/My/OwnProduct")
    Observable<PackedData<List<OwnProduct>>> getMyOwnProducts(@Body HashMap<String, String> params);

    //13.忘記密碼 Set驗證碼
    @POST("api/ForgotPwd/SendVertifyCode")
    Observable<PackedData<String>> sendForgotPwdVertifyCode(@Body Map<String, String> params);

    //14.忘記密碼 Check驗證碼
    @POST("api/ForgotPwd/CheckVertifyCode")
    Observable<PackedData<AuthCodeEntity>> checkForgotPwdVertifyCode(@Body Map<String, String> params);

    //15.忘記密碼 重設密碼
    @POST("api/ForgotPwd/ResetPwd")
    Observable<PackedData<GartetorUser>> resetPwd(@Body Map<String, String> params);

    //16.檢查驗證碼
    @POST("api/Member_v2/CheckVertifyCode")
    Observable<PackedData<GartetorUser>> checkVerifyCode(@Body HashMap<String, String> params);

    //16-1.重新寄送驗證碼 註冊v3.6
    @POST("api/v3_6/Member/SetSendVertifyCodeBySignUp")
    Observable<PackedData<String>> sendVerifyCodeBySignUp(@Body HashMap<String, String> params);

    //17.綁定操作-發送驗證碼
    @POST("api/Member_v2/SendVertifyCodeByBinding")
    Observable<PackedData<String>> sendVerifyCodeByBinding(@Body HashMap<String, String> params);

    //18.檢查會員下載的品項是否有更新
    @POST("api/My/Product")
    Observable<PackedData<List<ProductV3>>> getMyProduct(@Body Map<String, List<String>> param);

    //19.更新會員下載品項
    @POST("api/Member/MyProductList")
    Observable<PackedData<List<ProductV3>>> updatePartOfUserProducts(@Body HashMap<String, String> params);

    //**** 好友 / 送禮 / 邀請 相關 **** 20

    //22.好友邀請
    @POST("api/Friend/Send")
    Observable<PackedData<String>> sendFriendInvitation(@Body HashMap<String, String> params);

    //23.接受好友邀請
    @POST("api/Friend/OK")
    Observable<PackedData<String>> acceptFriendInvitation(@Body HashMap<String, String> params);

    //24.查詢用戶
    @POST("api/Friend/Query")
    Observable<PackedData<List<GartetorUser>>> searchGartetorUsers(@Body HashMap<String, String> params);

    //25.取消好友邀請
    @POST("api/Friend/Cancel")
    Observable<PackedData<String>> cancelFriendInvitation(@Body HashMap<String, String> params);

    //26.查詢所有的好友
    @POST("api/Friend/All")
    Observable<PackedData<PackedBanzdoUserRelations>> asyncFetchAllRelatingUsers();

    //27.查詢所有有效的好友
    @POST("api/Friend/MyFriends")
    Observable<PackedData<List<GartetorUser>>> asyncFetchMyFriends();

    //28.根據送禮記錄查詢所有有效的好友
    @POST("api/Friend/MyFriendsByGift")
    Observable<PackedData<List<GartetorUser>>> asyncFetchMyFriendsByGift(@Body HashMap<String, String> params);

    //29.取得禮物
    @POST("api/Gift/All")
    Observable<PackedData<UserGifts>> asyncFetchUserGifts();

    //29.1領取禮物
    @POST("api/Gift/Receive")
    Observable<PackedData<UserGifts>> receiveGift(@Body HashMap<String, String> params);

    //**** 兌換相關 **** 30

    //30.checkRedeemGiftCard：兌換禮品卡 / 兌換禮品碼(驗證)
    @POST("api/Redeem/CheckGiftCard")
    Observable<PackedData<String>> checkRedeemGiftCard(@Body Map<String, String> params);

    //31.兌換禮品卡 / 兌換禮品碼
    @POST("api/V3_5_Redeem/GiftCard")
    Observable<PackedData<Reward>> redeemGiftCard(@Body Map<String, String> params);

    //31.1兌換邀請碼
    @POST("api/Redeem/InviteCode")
    Observable<PackedData<Reward>> redeemInvitationalCode(@Body HashMap<String, String> params);

    //32.點數兌換產品
    @POST("api/Redeem/Credit")
    Observable<PackedData<GartetorUser>> redeemProductByCredit(@Body HashMap<String, String> params);

    //** 任務相關 **

    //38.取得新手任務
    @POST("api/Mission/All")
    Observable<PackedData<PackedMissions>> asyncFetchMyAllMissions();

    //39.回報新手任務
    @POST("api/Mission/Report")
    Observable<PackedData<PackedMissions>> startReportingMissionLog(@Body RequestBody reqBody);

    //40.領取新手任務
    @POST("api/Mission/Action")
    Observable<PackedData<PackedMissions>> acceptMissions(@Body HashMap<String, Object> params);

    //43.領取所有任務獎勵
    @POST("api/Mission/ReceiveAll")
    Observable<PackedData<PackedMissions>> redeemAllMissionRewords();

    //45.回報任務獎項產品的兌換(成功)
    @POST("api/Mission/Receive")
    Observable<PackedData<PackedMissions>> redeemMissionRewords(@Body HashMap<String, String> params);

    //**** 其他相關 **** 48

    //50.取得用戶建立的播單
    @POST("api/PlayList/Query")
    Observable<PackedData<PlaylistJson>> getMyPlaylist();

    //52.上傳播單
    @POST("api/PlayList/Upload")
    Observable<PackedData> updateProductList(@Body Map<String, String> params);

    //取得播單分享連結
    @POST("api/PlayList/GetShareLink")
    Observable<PackedData<SharedPlaylistLink>> sharePlaylist(@Body HashMap<String, String> params);

    //分享播單給用戶
    @POST("api/PlayList/Share")
    Observable<PackedData<String>> sharePlaylistToUsers(@Body Map<String, Object> params);

    //51.取得所有產品
    @POST("api/Store/ItemDetail")
    Observable<PackedData<List<ProductV3>>> updateAllProductsInfo(@Body HashMap<String, String> params);

    //53.取得產品
    @POST("api/v3_5/Store/ItemDetail")
    Observable<PackedData<ProductV3>> getProductDetail(@Body HashMap<String, String> params);

    //53.取得產品
    @POST("api/v3_5/Store/ItemDetail")
    Call<PackedData<ProductV3>> syncGetProductDetail(@Body HashMap<String, String> map);

    //57.取得音源種類
    @POST("api/SysList/PlayerIns")
    Observable<PackedData<PackedInstrument>> asyncFetchPlayerInstrumentSet();

    //59.推播註冊
    @POST("api/XingeApp/RegisterPush")
    Observable<PackedData<String>> commitXGTokenId(@Body Map<String, String> params);

    //61.版本更新
    @POST("api/System/AppVersionControl")
    Observable<PackedData<AppVersion>> checkAppUpgrade();

    //64.取得系統設定
    @POST("api/SysList/All")
    Observable<PackedData<SystemSet>> asyncFetchSystemDataSet();

    //73.取得分店資訊
    @POST("api/Dealer/List")
    Observable<PackedData<DealerDataSet>> asyncFetchDealerPage(@Body Map<String, Object> params);

    /**
     * Unlike Dealer/List above, which takes a map with Object values and returns a DealerDataSet,
     * this posts a String-only map to api/Dealer/All and reads back one DealerInfo.
     */
    @POST("api/Dealer/All")
    Observable<PackedData<DealerInfo>> asyncFetchDealerPageInfo(@Body Map<String, String> param);

    //取得用戶活動資訊
    @POST("api/Activitie/Info")
    Observable<PackedData<GartetorUser>> asyncFetchUser(@Body Map<String, String> params);

    /**
     * **
     * V3
     * **
     */

    //會員-主頁
    @POST("api/My/Home")
    Observable<PackedData<PackedMyProductsInfo>> asyncFetchMyProductsInfo();

    //會員-我的教材
    @POST("api/Textbook/RecieveTextbookList")
    Observable<PackedData<List<Course>>> asyncFetchMyCourse();

    //會員-儲值紀錄
    @POST("api/Member/TransRecord")
    Observable<PackedData<List<CreditHistory>>> asyncFeatchCreditHistory();

    //會員-訂閱紀錄
    @POST("api/Subscription/GetVIPList")
    Observable<PackedData<List<UserSubscription>>> asyncUserSubscriptions();

    //會員-訂單紀錄
    @POST("api/My/Orders")
    Observable<PackedData<TransOrderHistory>> asyncFetchTransHistory(@Body Map<String, String> parm);

    //綁定教師
    @POST("api/Textbook/Bindstudenttoteacher")
    Observable<PackedData<BindTeacherResult>> asyncBindTeacher(@Body HashMap<String, Integer> param);

    //取得通知訊息
    @POST("api/Notification/All")
    Observable<PackedData<PackedNotifications>> asyncFetchGartetorNotifications();

    //更新通知已讀狀態
    @POST("api/Notification/Update")
    Observable<PackedData<PackedNotifications>> readGartetorNotifications(@Body HashMap<String, String> params);

    //取得喜歡的產品
    @POST("api/My/FavoriteProduct")
    Observable<PackedData<List<ProductV3>>> asyncFetchFavoriteProducts();

    //加入喜歡的產品
    @POST("api/Favorite/Add")
    Observable<PackedData<FavorResult>> bookmarkProductAdd(@Body HashMap<String, String> params);

    //取消喜歡的產品
    @POST("api/Favorite/Cancel")
    Observable<PackedData<FavorResult>> bookmarkProductCancel(@Body HashMap<String, String> params);

    //取得最新推薦
    @POST("api/v3_5/Feature/All")
    Observable<PackedData<PackedSpecial>> asyncFetchSpecialAll2();

    // 推薦產品
    @POST("api/Store/ItemRecommand")
    Observable<PackedData<ProductRecommend>> asyncFetchProductDetailRecommend(@Body HashMap<String, String> bodys);

    /**
     * The Object-typed map lets callers put non-string values such as numbers or lists into the
     * body, while the reply is read only as a String.
     */
    @POST("api/Store/ItemShare")
    Observable<PackedData<String>> shareProductToFriends(@Body HashMap<String, Object> bodys);

    //領取商店獎勵產品
    @POST("api/Store/RewardReceive")
    Observable<PackedData<List<ProductV3>>> receiveProductInStore(@Body HashMap<String, Object> bodys);

    //Recommend
    @POST("api/Recommend/Query")
    Observable<PackedData<List<PackedSharePlaylist>>> asyncFetchSharedPlaylists();

    /**
     * Recommend/Share is a separate server path from the PlayList/Share used by
     * sharePlaylistToUsers, even though both take an Object-valued map and return a String, so the
     * two calls are not interchangeable.
     */
    @POST("api/Recommend/Share")
    Observable<PackedData<String>> shareSharedPlaylistToUsers(@Body Map<String, Object> bodys);

    /**
     * Returns a single SharedPlaylist with its content, whereas asyncFetchSharedPlaylists returns
     * a list of PackedSharePlaylist entries.
     */
    @POST("api/Recommend/GetShareContent")
    Observable<PackedData<SharedPlaylist>> asyncFetchSharedPlaylist(@Body Map<String, String> bodys);

    /**
     * Answers with the same List<PackedSharePlaylist> type as asyncFetchSharedPlaylists, so a
     * caller can show the response in place of the list it already held.
     */
    @POST("api/Recommend/Remove")
    Observable<PackedData<List<PackedSharePlaylist>>> removeSharedPlaylist(@Body HashMap<String, String> bodys);

    //**** Special ****
    @POST("api/v3_4/Feature/Operate")
    Observable<PackedData<SpecialSection>> asyncProductsBySectionId(@Body HashMap<String, Object> body);

    /**
     * Shares the v3_4 Feature prefix and Object-valued body with asyncProductsBySectionId, but
     * posts to SongDetails and is read as a GartetorSongList rather than a SpecialSection.
     */
    @POST("api/v3_4/Feature/SongDetails")
    Observable<PackedData<GartetorSongList>> asyncProductsBySongListId(@Body HashMap<String, Object> body);

    //**** Activity ****
    @POST("api/Activitie/HeadShotList")
    Observable<PackedData<List<GartetorImage>>> asyncFetchUserAvatarsActivitie(@Body HashMap<String, String> param);

    /**
     * The Activitie calls return the same element types as the member and friend endpoints, here
     * List<GartetorUser> like Friend/MyFriends, but each takes a String map body, whereas
     * MyFriends takes none.
     */
    @POST("api/Activitie/Friends")
    Observable<PackedData<List<GartetorUser>>> asyncFetchUserFriends(@Body HashMap<String, String> param);

    /**
     * Read as PackedMissions, the same wrapper the api/Mission endpoints return.
     */
    @POST("api/Activitie/Mission")
    Observable<PackedData<PackedMissions>> asyncFetchUserMissions(@Body HashMap<String, String> param);

    /**
     * Returns a PackedFavorite wrapper, not the List<ProductV3> that asyncFetchFavoriteProducts
     * reads from api/My/FavoriteProduct.
     */
    @POST("api/Activitie/Favorites")
    Observable<PackedData<PackedFavorite>> asyncFetchUserFavorites(@Body HashMap<String, String> param);

    /**
     * Member/HeadShotList takes no body, unlike Activitie/HeadShotList, yet both are read as
     * List<GartetorImage>.
     */
    @POST("api/Member/HeadShotList")
    Observable<PackedData<List<GartetorImage>>> asyncFetchUserAvatarsMember();

    /**
     * Setting the main avatar and deleting one both answer with a List<GartetorImage>, the same type
     * the list calls return.
     */
    @POST("api/Member/HeadShotMain")
    Observable<PackedData<List<GartetorImage>>> setUserAvatar(@Body HashMap<String, String> param);

    @POST("api/Member/HeadShotDelete")
    Observable<PackedData<List<GartetorImage>>> deleteUserAvatar(@Body HashMap<String, String> param);

    /**
     * This is a second forgot-password code sender, alongside sendForgotPwdVertifyCode under
     * api/ForgotPwd. Both return a String, but they post to different paths, and the checks that
     * follow them differ: checkForgotPwdVertifyCode reads an AuthCodeEntity, while resetPassword
     * reads a GartetorUser.
     */
    @POST("api/Member_v2/SendVertifyCodeByForgotPwd")
    Observable<PackedData<String>> sendVerifyCodeByForgotPassword(@Body HashMap<String, String> params);

    /**
     * This posts to CheckVertifyCodeByForgotPwd and returns a GartetorUser. The send and edit calls
     * around it return a String.
     */
    @POST("api/Member_v2/CheckVertifyCodeByForgotPwd")
    Observable<PackedData<GartetorUser>> resetPassword(@Body HashMap<String, String> params);

    /**
     * Changing a known password posts to Member_v2/EditPwd, unlike resetPwd under api/ForgotPwd,
     * which answers with a GartetorUser.
     */
    @POST("api/Member_v2/EditPwd")
    Observable<PackedData<String>> modifyPassword(@Body HashMap<String, String> params);


    // v3.5
    //問題回報
    @POST("api/V3_5_System/Contact")
    Observable<PackedData<String>> sendIssueToGartetor(@Body HashMap<String, String> params);

    /**
     * Synchronous v3_5 download lookup for one item: the String map is the body and the reply is a
     * single ProductV3. Because it returns a Call, execute blocks the calling thread, and on
     * Android that thread must not be the main thread.
     */
    @POST("api/v3_5/Store/ItemDownload")
    Call<PackedData<ProductV3>> syncFetchItemDownload(@Body Map<String, String> params);

    // v3.8
    @POST("api/v3_8/Store/ItemDownload")
    Observable<PackedData<List<ProductV3>>> asyncFetchItemDownloadList(@Body Map<String, List<String>> bodys);

    /**
     * Uses the same v3_8 path as asyncFetchItemDownloadList, bound twice so callers can choose an
     * Observable or a blocking Call. The body maps each key to a list of strings, which lets one
     * request cover several items and return a List<ProductV3>.
     */
    @POST("api/v3_8/Store/ItemDownload")
    Call<PackedData<List<ProductV3>>> syncFetchItemDownloadList(@Body Map<String, List<String>> bodys);

    //v3.9
    @POST("api/v3_9/Member/DeleteAccount")
    Observable<PackedData> deleteAccount(@Body Map<String, String> params);
}
