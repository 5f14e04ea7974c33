/*
 * Serves the app's screens as one process-wide gateway to the server API and the local database.
 * initManager creates it once, and shared() hands it out afterwards. Two styles of call sit side
 * by side. Rx methods build a parameter map, call the Retrofit AppService and pass the reply
 * through RxUtils.PostCacheTransformer with its full generic type. A handle* method then turns the
 * raw reply into entities with one of the apiwork classes, and the thread transformer is applied
 * last. Task methods instead queue a MusicPlayAlongTask on this manager's pool, and the result
 * reaches a TaskResultListener; replyData lets a task run Rx calls to completion and chain them.
 * Handle methods do not throw: a failing work becomes a reply with status result_sql_error_code
 * that carries the exception, except the mission and partial-product handlers, which return null.
 */
package com.milador.musicplayalong.common.appmodel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gartetor.http.client.NetworkUtils;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.api.RestabilityAPI;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.api.DataWorkerV3;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.apiwork.product.BaseStoreProductsWork;
import com.milador.musicplayalong.apiwork.product.GetProductCategoriesWork;
import com.milador.musicplayalong.apiwork.product.ProductCategoryWork;
import com.milador.musicplayalong.apiwork.product.StoreCategoricalProductsWork;
import com.milador.musicplayalong.apiwork.product.StoreSpecialPackageWork;
import com.milador.musicplayalong.apiwork.redeem.RedeemHistoryWork;
import com.milador.musicplayalong.apiwork.usr.EmailForgetPwdWork;
import com.milador.musicplayalong.apiwork.usr.ForgetPwdVerifyWork;
import com.milador.musicplayalong.apiwork.usr.PhoneForgetPwdWork;
import com.milador.musicplayalong.apiwork.usr.SignInByV2TokenWork;
import com.milador.musicplayalong.apiwork.product.SpecialAllWork;
import com.milador.musicplayalong.apiwork.sys.GetSelectedMusicStoreWork;
import com.milador.musicplayalong.apiwork.sys.GetUserInstrumentWork;
import com.milador.musicplayalong.apiwork.sys.GetUserInterestWork;
import com.milador.musicplayalong.apiwork.sys.LocalTestLevelWork;
import com.milador.musicplayalong.apiwork.sys.UpdateSelectedInstrumentWork;
import com.milador.musicplayalong.apiwork.sys.UpdateSelectedInterestWork;
import com.milador.musicplayalong.apiwork.usr.AllFavoriteProductsWork;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.ForgetPasswordValidation;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.milador.musicplayalong.common.appmodel.entity3.RedeemHistory;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.milador.musicplayalong.apiService.AppService;
import com.milador.musicplayalong.apiService.HeaderInterceptor;
import com.milador.musicplayalong.apiwork.course.GetMyCourseWork;
import com.milador.musicplayalong.apiwork.course.GetMyCoursesLocalStatusWork;
import com.milador.musicplayalong.apiwork.product.AllProductsInfoUpdateWork;
import com.milador.musicplayalong.apiwork.product.GartetorSongListWork;
import com.milador.musicplayalong.apiwork.product.GetProductsWork;
import com.milador.musicplayalong.apiwork.product.GetProductsWork2;
import com.milador.musicplayalong.apiwork.product.GetSpecialAllWork;
import com.milador.musicplayalong.apiwork.product.GetSpecialAllWork2;
import com.milador.musicplayalong.apiwork.product.GetStoreProductWork;
import com.milador.musicplayalong.apiwork.product.ProductDetail2Work;
import com.milador.musicplayalong.apiwork.product.ProductRecommendWork;
import com.milador.musicplayalong.apiwork.product.ReceiveProductForStoreWork;
import com.milador.musicplayalong.apiwork.product.SpecialAllWork2;
import com.milador.musicplayalong.apiwork.product.SpecialSectionProductsWork;
import com.milador.musicplayalong.apiwork.redeem.CheckGiftCardRedeemWork;
import com.milador.musicplayalong.apiwork.redeem.GiftCardRedeemWork;
import com.milador.musicplayalong.apiwork.redeem.RedeemCreditWork;
import com.milador.musicplayalong.apiwork.redeem.RedeemProductWork;
import com.milador.musicplayalong.apiwork.sys.AllGartetorNotificationsWork;
import com.milador.musicplayalong.apiwork.sys.CheckAppUpgradationWork;
import com.milador.musicplayalong.apiwork.sys.DealerInfoWork;
import com.milador.musicplayalong.apiwork.sys.DealerPageWork;
import com.milador.musicplayalong.apiwork.sys.GetAllSearchResultWork;
import com.milador.musicplayalong.apiwork.sys.GetGartetorNotificationWork;
import com.milador.musicplayalong.apiwork.sys.GetKeywordsWork;
import com.milador.musicplayalong.apiwork.sys.GetMusicStoresWork;
import com.milador.musicplayalong.apiwork.sys.GetSimpleSearchResultWork;
import com.milador.musicplayalong.apiwork.sys.GetUnreportMissionLogWork;
import com.milador.musicplayalong.apiwork.sys.LocalContactQuestionTypeWork;
import com.milador.musicplayalong.apiwork.sys.LocalTencentCountryCodeWork;
import com.milador.musicplayalong.apiwork.sys.LogMissionWork;
import com.milador.musicplayalong.apiwork.sys.LogTraceWork;
import com.milador.musicplayalong.apiwork.sys.PlayerInstrumentSetWork;
import com.milador.musicplayalong.apiwork.sys.ReadGartetorMessageWork;
import com.milador.musicplayalong.apiwork.sys.RegisterXGTokenWork;
import com.milador.musicplayalong.apiwork.sys.SendMissionLogsWork;
import com.milador.musicplayalong.apiwork.sys.SystemDataSetWork;
import com.milador.musicplayalong.apiwork.sys.UpdateSelectedStoreWork;
import com.milador.musicplayalong.apiwork.usr.AllGiftsWork;
import com.milador.musicplayalong.apiwork.usr.AllMissionWork;
import com.milador.musicplayalong.apiwork.usr.AvatarAccessWork;
import com.milador.musicplayalong.apiwork.usr.GartetorUserFavoritesWork;
import com.milador.musicplayalong.apiwork.usr.BindAccountWork;
import com.milador.musicplayalong.apiwork.usr.CheckBindingWork;
import com.milador.musicplayalong.apiwork.usr.CheckRewardWork;
import com.milador.musicplayalong.apiwork.usr.CheckVerifyCodeWork;
import com.milador.musicplayalong.apiwork.usr.DelSharedPlaylistProductWork;
import com.milador.musicplayalong.apiwork.usr.GetAllPlaylistsWork;
import com.milador.musicplayalong.apiwork.usr.GetGartetorUserFavoredProductsWork;
import com.milador.musicplayalong.apiwork.usr.GetMyProductsInfoWork;
import com.milador.musicplayalong.apiwork.usr.GetNeedUpdateProductsWork;
import com.milador.musicplayalong.apiwork.usr.GetPlaylistWork;
import com.milador.musicplayalong.apiwork.usr.GetSharedPlaylistWork;
import com.milador.musicplayalong.apiwork.usr.GetUserProductsWork;
import com.milador.musicplayalong.apiwork.usr.GetWeChatInfoWork;
import com.milador.musicplayalong.apiwork.usr.MyProductsInfoWork;
import com.milador.musicplayalong.apiwork.usr.PlaylistAccessWork;
import com.milador.musicplayalong.apiwork.usr.PlaylistStatusWork;
import com.milador.musicplayalong.apiwork.usr.PlaylistSyncWork;
import com.milador.musicplayalong.apiwork.usr.ProductFavorWork;
import com.milador.musicplayalong.apiwork.usr.ReceiveGiftWork;
import com.milador.musicplayalong.apiwork.usr.RedeemMissionRewardWork;
import com.milador.musicplayalong.apiwork.usr.RemoveSharedPlaylistWork;
import com.milador.musicplayalong.apiwork.usr.ResetPasswordWork;
import com.milador.musicplayalong.apiwork.usr.SendVerifyCodeByBindingWork;
import com.milador.musicplayalong.apiwork.usr.SendVerifyCodeByForgotPasswordWork;
import com.milador.musicplayalong.apiwork.usr.SharePlaylistWork;
import com.milador.musicplayalong.apiwork.usr.ShareSharedPlaylistWork;
import com.milador.musicplayalong.apiwork.usr.SharedPlaylistLinkWork;
import com.milador.musicplayalong.apiwork.usr.SharedPlaylistWork;
import com.milador.musicplayalong.apiwork.usr.SharedPlaylistWork2;
import com.milador.musicplayalong.apiwork.usr.SignInWork;
import com.milador.musicplayalong.apiwork.usr.SignUpWork;
import com.milador.musicplayalong.apiwork.usr.SocialNetworkSignWork;
import com.milador.musicplayalong.apiwork.usr.TransOrderHistoryWork;
import com.milador.musicplayalong.apiwork.usr.UnBindAccountWork;
import com.milador.musicplayalong.apiwork.usr.UpdateUserData;
import com.milador.musicplayalong.apiwork.usr.UpdateUserWork;
import com.milador.musicplayalong.apiwork.usr.UserInfoWork;
import com.milador.musicplayalong.apiwork.usr.UserProductsWork;
import com.milador.musicplayalong.apiwork.usr.WeChatSignWork;
import com.milador.musicplayalong.cache.PostCacheInterceptor;
import com.milador.musicplayalong.common.appmodel.background.usr.product.UserFavoriteProductsWork;
import com.milador.musicplayalong.common.appmodel.entity3.AppVersion;
import com.milador.musicplayalong.common.appmodel.entity3.AuthCodeEntity;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.BindAcountReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindListEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindTeacherResult;
import com.milador.musicplayalong.common.appmodel.entity3.Book;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaEntity;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.ContactQuestionType;
import com.milador.musicplayalong.common.appmodel.entity3.Course;
import com.milador.musicplayalong.common.appmodel.entity3.CreditHistory;
import com.milador.musicplayalong.common.appmodel.entity3.DealerDataSet;
import com.milador.musicplayalong.common.appmodel.entity3.DealerInfo;
import com.milador.musicplayalong.common.appmodel.entity3.DisplayKeywords;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.FavorResult;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.Mission;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appmodel.entity3.PackedBanzdoUserRelations;
import com.milador.musicplayalong.common.appmodel.entity3.PackedFavorite;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistJson;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductRecommend;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistLink;
import com.milador.musicplayalong.common.appmodel.entity3.SignInReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.appmodel.entity3.TencentCountryCode;
import com.milador.musicplayalong.common.appmodel.entity3.TransOrder;
import com.milador.musicplayalong.common.appmodel.entity3.UserGifts;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.milador.musicplayalong.common.appmodel.entity3.WeChatInfo;
import com.milador.musicplayalong.common.appmodel.entity3.WechatSignInEntity;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.datasynchronizer.UserLocationSynchronizer;
import com.milador.musicplayalong.entity.ProductEntity;
import com.milador.musicplayalong.entity.UserProductEntity;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Extends MusicPlayAlongManager, whose pool runs the tasks queued here. Every executor and
 * TaskUtils call passes this as the owning manager, and getContext and addTask come from the
 * superclass.
 */
public class AppModelManager extends MusicPlayAlongManager {

    /**
     * The single instance: set once under the class lock in initManager and cleared by destory, so
     * shared() returns null before the first initManager and after destory.
     */
    private static AppModelManager INSTANCE;
    /**
     * Retrofit service behind every Rx method and the sync* methods. It is static, reassigned on
     * each initManager call and left in place by destory, so initManager must run before any
     * request method.
     */
    private static AppService appService;
    /**
     * Builds the HTTP client that initManager turns into appService; one instance is created with
     * the class and reused on every rebuild.
     */
    private static NetworkUtils mNetworkUtils = new NetworkUtils();

    /**
     * Private, so instances come only from initManager; the pool figures go straight to
     * MusicPlayAlongManager.
     */
    private AppModelManager(Context context,
                            int corePoolSize,
                            int maxPoolSize, int keepAliveTime,
                            TimeUnit unit) {
        super(context, corePoolSize, maxPoolSize, keepAliveTime, unit);
    }

    public static final void initManager(final Context context) {

        // Double-checked creation. The unlocked test skips the lock once the manager exists; the
        // locked test stops two threads that both saw null from creating two managers.
        if (INSTANCE == null) {
            synchronized (AppModelManager.class) {
                if (INSTANCE == null) {
                    // Core pool 6 (3 * 2), at most 8 threads, idle threads kept for 3 seconds, in
                    // the order the superclass constructor's parameters name them.
                    INSTANCE = new AppModelManager(context, 3 * 2, 8, 3, TimeUnit.SECONDS);
                }
            }
        }
        // Runs on every call, outside the null checks, so a second initManager rebuilds appService
        // against MusicPlayAlongAPIServer.URL for the given context while INSTANCE is kept. Every
        // request gets HeaderInterceptor and PostCacheInterceptor and a 20 second timeout.
        appService = mNetworkUtils.getClientUtil().buildRestAdapter(MusicPlayAlongAPIServer.URL(context), 5, new Gson(), true, context)
                .addInterceptor(new HeaderInterceptor(context))
                .addInterceptor(new PostCacheInterceptor())
                .timeoutInSeconds(20)
                .build()
                .create(AppService.class);
    }

    /**
     * Synchronized on the class, like destory, so a caller sees either the live instance or null
     * and never one half cleared.
     */
    public static final synchronized AppModelManager shared() {
        return INSTANCE;
    }

    /**
     * Stops the pool through the superclass, then drops the instance; a later initManager builds a
     * fresh manager, while appService stays as the last build left it.
     */
    public static synchronized void destory() {
        if (INSTANCE != null) {
            INSTANCE.stop();
            INSTANCE = null;
        }
    }

    /**
     * Guards cachedSpecialDataSet, which task callbacks write from pool threads.
     */
    private Object lock = new Object();
    /**
     * Last PackedSpecial delivered by getSpecialData2; null until the first one completes
     * successfully.
     */
    private PackedSpecial cachedSpecialDataSet = null;

    /**
     * The write happens under lock, so any reader that holds the same lock sees the whole new
     * reference.
     */
    private void setSpecialDataSet(PackedSpecial special) {
        synchronized (lock) {
            cachedSpecialDataSet = special;
        }
    }

    /**
     * 拉取 DealerInfo 页面所需要的内容，只包含 product 基本信息
     */
    public Observable<PackedData<DealerInfo>> asyncFetchDealerPageInfo() {
        // TypeToken's anonymous subclass keeps the full generic type PackedData<DealerInfo>, which
        // erasure would otherwise lose; RxUtils.PostCacheTransformer receives it with the reply.
        Type delearType = new TypeToken<PackedData<DealerInfo>>() {
        }.getType();
        // DealerInfoWork supplies the location parameters; null means it had none to give.
        Map<String, String> params = new DealerInfoWork().getParams();
        if (params == null) {
            // Runs a location sync on the calling thread, before any observable exists, then asks
            // DealerInfoWork again in the hope of a location.
            UserLocationSynchronizer mSynchronizer = new UserLocationSynchronizer();
            mSynchronizer.doSyncData(getContext());
            params = new DealerInfoWork().getParams();
        }
        // Still null after the sync: a fixed coordinate pair is put under LatLng so the request
        // can be sent with some location.
        if (params == null) {
            params = new HashMap<>();
            params.put("LatLng", "31.15,121.1");
        }
        // Nothing is sent here; the Retrofit call is made when the returned observable is
        // subscribed.
        return appService.asyncFetchDealerPageInfo(params)
                .compose(RxUtils.PostCacheTransformer(delearType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 拉取 dealencode 对应的 product
     */
    public Observable<PackedData<DealerDataSet>> asyncFetchDealerPage(String navId, int nextPage) {
        // DealerPageWork builds the map for one navigation id and page number. nextPage is passed
        // as given, so the caller keeps the page count.
        Map<String, Object> params = new DealerPageWork().getParams(navId, nextPage);

        Type delearType = new TypeToken<PackedData<DealerDataSet>>() {
        }.getType();

        // No handle step: the decoded PackedData<DealerDataSet> reaches the subscriber as the
        // server sent it.
        return appService.asyncFetchDealerPage(params)
                .compose(RxUtils.PostCacheTransformer(delearType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 用户数据回写
     */
    PackedData handleAsyncFetchUser(PackedData loginData) {
        // Runs on each reply from asyncFetchUser. UserInfoWork reads the raw reply into a
        // GartetorUser, which replaces the data while the status stays. Any exception becomes a
        // new reply with status result_sql_error_code carrying it, so subscribers get no Rx error
        // from this step.
        PackedData result;
        try {
            UserInfoWork rb = new UserInfoWork();
            GartetorUser user = rb.onExecuted(getContext(), loginData);
            loginData.setData(user);
            // The click time is reset to 0 only when a network is available and the server
            // reported success; an offline or failed fetch leaves it as it was.
            if (AppUtils.isNetworkAvailable(getContext()) && loginData.isSuccessful()) {
                SharedPrefManager.shared().setTimeOfClick(0);
            }
            result = loginData;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> asyncFetchUser() {
        // Reply type for RxUtils.PostCacheTransformer; the map below then hands each reply to
        // handleAsyncFetchUser.
        Type userType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        Observable<PackedData<GartetorUser>> observable = appService.asyncFetchUser()
                .compose(RxUtils.PostCacheTransformer(userType))
                .map(loginData -> {
                    return handleAsyncFetchUser(loginData);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * Same reading as handleAsyncFetchUser, but UserInfoWork is told the member number first, and
     * no click time is reset.
     */
    PackedData handleAsyncFetchUserByNo(String memberNo, PackedData loginData) {
        PackedData result;
        try {
            UserInfoWork rb = new UserInfoWork();
            rb.setUserId(memberNo);
            GartetorUser user = rb.onExecuted(getContext(), loginData);

            loginData.setData(user);
            result = loginData;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }
    public Observable<PackedData<GartetorUser>> asyncFetchUser(String memberNo) {
        // Fetches one member's profile; with no member number the request identifies the device by
        // name instead.
        Type userType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        // Exactly one identifier is sent: MemberNo when it is non-empty, else DeviceName from
        // AppUtils for a null or empty memberNo.
        if (!TextUtils.isEmpty(memberNo)) {
            params.put("MemberNo", memberNo);
        }
        else {
            params.put("DeviceName", AppUtils.getDeviceName());
        }

        Observable<PackedData<GartetorUser>> observable = appService.asyncFetchUser(params)
                .compose(RxUtils.PostCacheTransformer(userType))
                .map(loginData -> {
                    return handleAsyncFetchUserByNo(memberNo, loginData);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * Rx fetch of the special sections. The reply is read inline by SpecialAllWork2, with the same
     * error replacement the handle methods use.
     */
    public Observable<PackedData<PackedSpecial>> asyncFetchSpecialAll2() {
        Type specialType = new TypeToken<PackedData<PackedSpecial>>() {
        }.getType();
        Observable<PackedData<PackedSpecial>> observable = appService.asyncFetchSpecialAll2()
                .compose(RxUtils.PostCacheTransformer(specialType))
                .map(loginData -> {
                    PackedData result;
                    try {
                        SpecialAllWork2 sa = new SpecialAllWork2();
                        // SpecialAllWork2 reads the raw reply; the PackedSpecial it returns
                        // replaces the data, and the server status is kept.
                        PackedSpecial specialDataSet = (PackedSpecial) sa.onExecuted(getContext(), loginData);
                        loginData.setData(specialDataSet);
                        result = loginData;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        result = new PackedData("result_sql_error_code", ex);
                    }
                    return result;
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * Reads the specials locally through GetSpecialAllWork2 on a data executor, and caches the
     * result before the caller's listener sees it.
     */
    public MusicPlayAlongTask<PackedSpecial> getSpecialData2(TaskResultListener<PackedSpecial> listener) {
        return ExecutorUtils.dataExecutor(getContext())
                .setExecutionHandler(new GetSpecialAllWork2())
                .asyncExecute(this, new TaskResultListener<PackedSpecial>() {
                    @Override
                    public void onCompleted(String taskID, PackedSpecial data) {
                        // Cache first, so by the time listener.onCompleted runs the cached value
                        // is already this one.
                        AppModelManager.this.setSpecialDataSet(data);
                        listener.onCompleted(taskID, data);
                    }

                    @Override
                    public void onException(MusicPlayAlongTask<PackedSpecial> task, MusicPlayAlongManager sender, Throwable ex) {
                        // Failures pass through unchanged and leave the cached value as it was.
                        listener.onException(task, sender, ex);
                    }
                });
    }

    /**
     * 提交 XG
     */
    PackedData handleCommitXGTokenId(PackedData data) {
        // Builds a fresh reply instead of reusing the server's: status RESULT_SUCCESS_CODE with
        // the Boolean from RegisterXGTokenWork, whatever status the server sent. An exception
        // yields the result_sql_error_code reply instead.
        PackedData notiCommitData;
        try {
            RegisterXGTokenWork work = new RegisterXGTokenWork();
            Boolean b = work.onExecuted(getContext(), data);
            PackedData temp = new PackedData();
            temp.setStatus(PackedData.RESULT_SUCCESS_CODE);
            temp.setData(b);
            notiCommitData = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
            notiCommitData = new PackedData("result_sql_error_code", ex);
        }
        return notiCommitData;
    }

    /**
     * Sends the token under XgToken; subscribers get the Boolean reply that handleCommitXGTokenId
     * builds.
     */
    public Observable<PackedData<Boolean>> commitXGTokenId(String tokenId) {
        Type boolType = new TypeToken<PackedData<Boolean>>() {
        }.getType();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("XgToken", tokenId);

        Observable<PackedData<Boolean>> observable = appService.commitXGTokenId(params)
                .compose(RxUtils.PostCacheTransformer(boolType))
                .map(notiCommitData -> {
                    return handleCommitXGTokenId(notiCommitData);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * 系统配置
     */
    PackedData handleAsyncFetchSystemDataSet(PackedData sysData) {
        // SystemDataSetWork reads the reply into a SystemSet, which is set as the data in place;
        // on failure the result_sql_error_code reply replaces it.
        PackedData result;
        try {

            SystemDataSetWork sys = new SystemDataSetWork();
            SystemSet systemSet = (SystemSet) sys.onExecuted(getContext(), sysData);

            sysData.setData(systemSet);
            result = sysData;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    /**
     * Fetches the system configuration with no parameters and hands each reply to
     * handleAsyncFetchSystemDataSet.
     */
    public Observable<PackedData<SystemSet>> asyncFetchSystemDataSet() {
        Type sysType = new TypeToken<PackedData<SystemSet>>() {
        }.getType();
        Observable<PackedData<SystemSet>> observable = appService.asyncFetchSystemDataSet()
                .compose(RxUtils.PostCacheTransformer(sysType))
                .map(sysData -> {
                    return handleAsyncFetchSystemDataSet(sysData);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * 拉取用户的 favorite products
     */
    PackedData handleAsyncFetchFavoriteProducts(PackedData fdata) {
        // UserFavoriteProductsWork turns the reply into a list of ProductV3 that becomes the data;
        // the status is kept.
        PackedData result;
        try {
            UserFavoriteProductsWork ufp = new UserFavoriteProductsWork();
            List<ProductV3> favoriteProducts = ufp.onExecuted(getContext(), fdata);

            fdata.setData(favoriteProducts);
            result = fdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    /**
     * Fetches the favorite products with no parameters; handleAsyncFetchFavoriteProducts does the
     * reading.
     */
    public Observable<PackedData<List<ProductV3>>> asyncFetchFavoriteProducts() {
        Type fdataType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        Observable<PackedData<List<ProductV3>>> observable = appService.asyncFetchFavoriteProducts()
                .compose(RxUtils.PostCacheTransformer(fdataType))
                .map(fdata -> {
                    return handleAsyncFetchFavoriteProducts(fdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }


    /**
     * 拉取最大乐器伴奏情况
     */

    PackedData handleAsyncFetchPlayerInstrumentSet(PackedData pdata) {
        // Uses the work's onCalled, not onExecuted, to get a PackedInstrument from the reply.
        PackedData result;
        try {
            PlayerInstrumentSetWork work = new PlayerInstrumentSetWork();
            PackedInstrument favoriteInstruments = work.onCalled(getContext(), pdata);

            pdata.setData(favoriteInstruments);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    /**
     * Rx fetch of the player instrument set, read by handleAsyncFetchPlayerInstrumentSet.
     */
    public Observable<PackedData<PackedInstrument>> asyncFetchPlayerInstrumentSet() {
        Type pdataType = new TypeToken<PackedData<PackedInstrument>>() {
        }.getType();
        Observable<PackedData<PackedInstrument>> observable = appService.asyncFetchPlayerInstrumentSet()
                .compose(RxUtils.PostCacheTransformer(pdataType))
                .map(pdata -> {
                    return handleAsyncFetchPlayerInstrumentSet(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    // ---- data and requests of the V3 screens (store, library, introduction, player) ----

    private <T> MusicPlayAlongTask<T> queueDataWork(DataWorkV3<T> work, TaskResultListener<T> listener) {
        // Wraps a DataWorkV3 in a DataWorkerV3 and queues it on this manager as one SingleTask;
        // the listener receives the work's result of type T.
        DataWorkerV3.Builder<T> builder = new DataWorkerV3.Builder<>(getContext());
        builder.setWork(work);
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    /**
     * Same queueing for server calls. apiId is the string resource that names the endpoint, and
     * the token is read from SharedPrefManager now, when the task is built, not when it runs.
     */
    private <T> MusicPlayAlongTask<T> queueApiWork(int apiId, ApiWorkV3<T> work, TaskResultListener<T> listener) {
        // Application context, so a queued request keeps no activity alive while it waits.
        ApiWorkerV3.Builder<T> builder = new ApiWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setApiId(apiId).setApiWork(work).setTokenId(SharedPrefManager.shared().getTokenId());
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    public MusicPlayAlongTask<MusicStore> getSelectedMusicStore(TaskResultListener<MusicStore> listener) {
        // Reads the selected store through GetSelectedMusicStoreWork on the data worker.
        return queueDataWork(new GetSelectedMusicStoreWork(), listener);
    }

    public MusicPlayAlongTask<List<GartetorInstrument>> getUserInstrumentMenu(int count, TaskResultListener<List<GartetorInstrument>> listener) {
        // count is GetUserInstrumentWork's only argument; the listener gets the instruments the
        // work returns.
        return queueDataWork(new GetUserInstrumentWork(count), listener);
    }

    public MusicPlayAlongTask<GartetorInstrument> updateUserInstrumentSelection(String instrumentId, TaskResultListener<GartetorInstrument> listener) {
        // Records the chosen instrument id; the listener gets the instrument the work reports
        // back.
        return queueDataWork(new UpdateSelectedInstrumentWork(instrumentId), listener);
    }

    public MusicPlayAlongTask<List<UserInterest>> getUserInterestMenu(TaskResultListener<List<UserInterest>> listener) {
        // Interests come from GetUserInterestWork on the data worker.
        return queueDataWork(new GetUserInterestWork(), listener);
    }

    public MusicPlayAlongTask<List<UserInterest>> updateUserInterestSelection(String[] interestIds, TaskResultListener<List<UserInterest>> listener) {
        // The whole array of chosen ids goes to the work at once, and the updated interest list
        // comes back.
        return queueDataWork(new UpdateSelectedInterestWork(interestIds), listener);
    }

    public MusicPlayAlongTask<List<ProductCategory>> getProductCategories(String storeId, TaskResultListener<List<ProductCategory>> listener) {
        // Categories of one store; getProductCategory below uses the same work narrowed by
        // setCategoryId.
        return queueDataWork(new GetProductCategoriesWork(storeId), listener);
    }

    public MusicPlayAlongTask<List<ProductCategory>> getProductCategory(String storeId, String categoryId, TaskResultListener<List<ProductCategory>> listener) {
        // Same work as getProductCategories; the category id is set before queueing, so the work
        // sees it when it runs.
        GetProductCategoriesWork work = new GetProductCategoriesWork(storeId);
        work.setCategoryId(categoryId);
        return queueDataWork(work, listener);
    }

    public MusicPlayAlongTask<List<TestLevel>> getTestLevels(TaskResultListener<List<TestLevel>> listener) {
        // Runs LocalTestLevelWork on ExecutorUtils.dataExecutor rather than queueDataWork; the
        // executor returns the task.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new LocalTestLevelWork())
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<Playlist>> filterPlaylists(String keyword, TaskResultListener<List<Playlist>> listener) {
        // Same work as getAllPlaylists with a search keyword set.
        GetAllPlaylistsWork work = new GetAllPlaylistsWork();
        work.setSearchKeyword(keyword);
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(work)
                .asyncExecute(this, listener);
    }

    /**
     * The user's products now live in UsrProductSyncManager; these hand on to it.
     */
    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserSingles(boolean isUpdateMode, TaskResultListener<List<ProductV3>> listener) {
        // Delegates to the sync manager, creating it on first use; isUpdateMode passes through
        // unchanged.
        return usrProductSyncManager().asyncFeatchUserSingles(isUpdateMode, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserPackages(boolean isUpdateMode, TaskResultListener<List<ProductV3>> listener) {
        // Package counterpart of asyncFeatchUserSingles, delegated the same way.
        return usrProductSyncManager().asyncFeatchUserPackages(isUpdateMode, listener);
    }

    private UsrProductSyncManager usrProductSyncManager() {
        // Creates the sync manager on first use with the application context, so callers here need
        // no separate init.
        if (UsrProductSyncManager.shared() == null) {
            UsrProductSyncManager.init(getContext().getApplicationContext());
        }
        return UsrProductSyncManager.shared();
    }

    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchFavoriteProducts(TaskResultListener<List<ProductV3>> listener) {
        // Server call on the api executor for R.string.api_usr_get_all_favored_product, with the
        // current token; AllFavoriteProductsWork reads the reply.
        MiladorAPIExecutor<PackedData<List<ProductV3>>, List<ProductV3>, List<ProductV3>> executor =
                ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_usr_get_all_favored_product);
        return executor.setToken(SharedPrefManager.shared().getTokenId())
                .setExecutionHandler(new AllFavoriteProductsWork())
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<PackedSpecial> asyncFeatchSpecialAll(String storeId, TaskResultListener<PackedSpecial> listener) {
        // Builds the ApiWorkerV3 itself with R.string.api_special_all_v3 and the current token.
        // TaskUtils.obtainSigleTask wraps it, and addTask registers it; the same task is returned.
        ApiWorkerV3.Builder<PackedSpecial> builder = new ApiWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setApiId(R.string.api_special_all_v3).setApiWork(new SpecialAllWork(storeId))
                .setTokenId(SharedPrefManager.shared().getTokenId());
        SingleTask<PackedSpecial> task = TaskUtils.obtainSigleTask(builder.build(), listener);
        addTask(task);
        return task;
    }

    public MusicPlayAlongTask<List<MusicStore>> getMusicStroes(TaskResultListener<List<MusicStore>> listener) {
        // Store list from GetMusicStoresWork, registered through addTask as in
        // asyncFeatchSpecialAll; the raw Builder leaves the result type to the task declaration.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext());
        builder.setWork(new GetMusicStoresWork());
        SingleTask<List<MusicStore>> task = TaskUtils.obtainSigleTask(builder.build(), listener);
        addTask(task);
        return task;
    }

    public MusicPlayAlongTask<MusicStore> updateMusicStoreSelection(String storeNo, TaskResultListener<MusicStore> listener) {
        // Stores the selection by store number; the listener gets the store that
        // UpdateSelectedStoreWork returns.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext());
        builder.setWork(new UpdateSelectedStoreWork(storeNo));
        SingleTask<MusicStore> task = TaskUtils.obtainSigleTask(builder.build(), listener);
        addTask(task);
        return task;
    }

    PackedData handleSocialSignIn(PackedData socialUser) {
        // SocialNetworkSignWork reads the sign-in reply into a GartetorUser set as the data; on
        // failure the result_sql_error_code reply replaces it.
        PackedData result;
        try {
            SocialNetworkSignWork work = new SocialNetworkSignWork();
            GartetorUser user = work.onExecuted(getContext(), socialUser);

            socialUser.setData(user);
            result = socialUser;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> socialSignIn(HashMap<String, Object> params) {
        // Sends the caller's map as it is. socialSignIn(int, Object, listener) builds it through
        // SocialNetworkSignWork.getParams.
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        Observable<PackedData<GartetorUser>> observable = appService.socialSignIn(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(socialUser -> {
                    return handleSocialSignIn(socialUser);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * The social sign-in of SignMenuFragment: the network's answer (customData, for the network of
     * the button socialMediaId) becomes the request parameters as SocialNetworkSignWork reads it.
     */
    public MusicPlayAlongTask<GartetorUser> socialSignIn(int socialMediaId, Object customData, TaskResultListener<GartetorUser> listener) {
        // The task body runs on a pool thread, so waiting on the queue and in replyData does not
        // hold up the caller.
        return TaskUtils.queueSingleTask(this, () -> {
            // A one-slot handoff: getParams delivers the map through its callback, and take()
            // waits until it arrives, whether the callback runs at once or later.
            BlockingQueue<HashMap<String, Object>> found = new ArrayBlockingQueue<>(1);
            new SocialNetworkSignWork().getParams(getContext(), socialMediaId, customData, found::add);
            // The map then drives the Rx sign-in, whose reply replyData unwraps into the user, or
            // into the exception the listener gets.
            return replyData(socialSignIn(found.take()));
        }, listener);
    }

    /**
     * Waits, on a task's thread, for the reply of one of the Rx calls above: its data, or else the
     * exception it carries, or a GartetorApiFailureExceptionV3 with its status as the error code.
     */
    private <T> T replyData(Observable<PackedData<T>> observable) throws Exception {
        // Blocks the calling thread until the observable finishes; single() fails the wait unless
        // exactly one reply arrives.
        PackedData<T> reply = observable.toBlocking().single();
        // Success: the reply's data is the result, e.g. the GartetorUser of a sign-in.
        if (reply.isSuccessful()) {
            return reply.getData();
        }
        // A reply carrying a throwable, such as the result_sql_error_code replies of the handle
        // methods, becomes the thrown exception through ErrorUtils.simpleHandleException.
        if (reply.getThrowable() != null) {
            throw ErrorUtils.simpleHandleException(getContext(), reply.getThrowable());
        }
        GartetorApiFailureExceptionV3 e = new GartetorApiFailureExceptionV3();
        // Only an all-digit status becomes the error code: "401" gives 401, while a status with
        // letters leaves the code unset instead of failing in parseInt.
        if (!TextUtils.isEmpty(reply.getStatus()) && TextUtils.isDigitsOnly(reply.getStatus())) {
            e.setErrorCode(Integer.parseInt(reply.getStatus()));
        }
        // The reply's API exception rides along as extra, and ErrorUtils.getErrorMessage turns the
        // failure into the exception that is thrown.
        e.setExtra(reply.getApiException());
        throw ErrorUtils.getErrorMessage(getContext(), e);
    }

    PackedData handleWeChatSignIn(PackedData socialUser) {
        // WeChatSignWork reads the WeChat sign-in reply into a GartetorUser; on failure the
        // result_sql_error_code reply replaces it.
        PackedData result;
        try {
            WeChatSignWork work = new WeChatSignWork();
            GartetorUser user = work.onExecuted(getContext(), socialUser);

            socialUser.setData(user);
            result = socialUser;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> weChatSignIn(String code) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // WeChatSignWork builds the parameters from the authorisation code and the context; a
        // fresh WeChatSignWork in handleWeChatSignIn reads the reply.
        HashMap<String, String> params = new WeChatSignWork().getParams(getContext(), code);
        Observable<PackedData<GartetorUser>> observable = appService.weChatSignIn(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(socialUser -> {
                    return handleWeChatSignIn(socialUser);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<GartetorUser> weChatSignIn(String code, TaskResultListener<GartetorUser> listener) {
        // Task form of the same sign-in: the listener gets the user, or the exception that
        // replyData throws.
        return TaskUtils.queueSingleTask(this, () -> replyData(weChatSignIn(code)), listener);
    }

    public Observable<PackedData<WeChatInfo>> getWeChatInfo(String code) {
        Type sugarUserType = new TypeToken<PackedData<WeChatInfo>>() {
        }.getType();
        // GetWeChatInfoWork builds the parameters from the code; the reply reaches the subscriber
        // without a handle step.
        Map<String, String> params = new GetWeChatInfoWork().getParams(getContext(), code);
        return appService.getWeChatInfo(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleSignIn(PackedData user) {
        // SignInWork reads the sign-in reply into a GartetorUser; checkSocialMedia,
        // signInByWeChatCode and resetPwd reuse the same work below.
        PackedData result;
        try {
            SignInWork work = new SignInWork();
            GartetorUser userV3 = work.onExecuted(getContext(), user);
            user.setData(userV3);
            result = user;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> signIn(SignInReqEntity reqEntity) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // Posts the request entity as it is; each reply goes through handleSignIn.
        Observable<PackedData<GartetorUser>> observable = appService.signInV3(reqEntity)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(user -> {
                    return handleSignIn(user);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * Sign-in by account and password (SignMenuFragment): an account with "@" signs in by email
     * (type "1"), any other by phone (type "0").
     */
    public MusicPlayAlongTask<GartetorUser> signIn(String account, String password, TaskResultListener<GartetorUser> listener) {
        boolean byEmail = account.contains("@");
        // SignInReqEntity takes the context, and exactly one of its email or phone beans is filled
        // below.
        SignInReqEntity entity = new SignInReqEntity(getContext());
        entity.setLoginType(byEmail ? SignInReqEntity.TYPE_EMAIL : SignInReqEntity.TYPE_PHONE);
        if (byEmail) {
            SignInReqEntity.EmailBean email = new SignInReqEntity.EmailBean();
            email.setEmail(account);
            email.setPassword(password);
            entity.setEmail(email);
        } else {
            SignInReqEntity.PhoneBean phone = new SignInReqEntity.PhoneBean();
            phone.setPhone(account);
            phone.setPassword(password);
            entity.setPhone(phone);
        }
        // The entity is built on the caller's thread; only the request and its unwrapping run
        // inside the task.
        return TaskUtils.queueSingleTask(this, () -> replyData(signIn(entity)), listener);
    }

    PackedData handleUnBindAccount(PackedData user) {
        // UnBindAccountWork returns the updated GartetorUser, which becomes the data.
        PackedData result;
        try {
            UnBindAccountWork work = new UnBindAccountWork();
            GartetorUser userV3 = work.onExecuted(getContext(), user);
            user.setData(userV3);
            result = user;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> unBindAccount(String bindType) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // Sends only BindType; the reply is read by handleUnBindAccount.
        HashMap<String, String> params = new HashMap<>();
        params.put("BindType", bindType);
        Observable<PackedData<GartetorUser>> observable = appService.unBindAccount(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(user -> {
                    return handleUnBindAccount(user);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleBindAccount(PackedData user) {
        // BindAccountWork returns the GartetorUser after binding, set as the data.
        PackedData result;
        try {
            BindAccountWork work = new BindAccountWork();
            GartetorUser userV3 = work.onExecuted(getContext(), user);
            user.setData(userV3);
            result = user;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> bindAccount(String countryCode, String account, String accessToken, String openID, Object thirdAccount
    ) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // BindAccountWork.getParams takes the arguments in its own order: thirdAccount first, then
        // account, countryCode, accessToken and openID.
        Map<String, Object> params = new BindAccountWork().getParams(thirdAccount, account, countryCode, accessToken, openID);
        Observable<PackedData<GartetorUser>> observable = appService.bindAccount(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(user -> {
                    return handleBindAccount(user);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleCheckBinding(PackedData param) {
        // CheckBindingWork returns a String, which becomes the data.
        PackedData result;
        try {
            CheckBindingWork work = new CheckBindingWork();
            String lastPhoneNumber = work.onExecuted(getContext(), param);
            param.setData(lastPhoneNumber);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<String>> checkBinding(String countryCode, String account, String accessToken, String openID, Object thirdAccountObj
    ) {
        Type sugarUserType = new TypeToken<PackedData<String>>() {
        }.getType();
        // CheckBindingWork builds the map with the same argument order as
        // BindAccountWork.getParams.
        Map<String, Object> params = new CheckBindingWork().getParams(thirdAccountObj, account, countryCode, accessToken, openID);
        Observable<PackedData<String>> observable = appService.checkBinding(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleCheckBinding(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleSendVerifyCodeByBinding(PackedData param) {
        // The String that SendVerifyCodeByBindingWork returns becomes the data.
        PackedData result;
        try {
            SendVerifyCodeByBindingWork svc = new SendVerifyCodeByBindingWork();
            String lastMessageTime = svc.onExecuted(getContext(), param);
            param.setData(lastMessageTime);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<String>> sendVerifyCodeByBinding(String account, String countryCode) {
        Type sugarUserType = new TypeToken<PackedData<String>>() {
        }.getType();
        // account goes under BindAccount, and the second argument goes under BindType.
        HashMap<String, String> params = new HashMap<>();
        params.put("BindAccount", account);
        params.put("BindType", countryCode);
        Observable<PackedData<String>> observable = appService.sendVerifyCodeByBinding(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleSendVerifyCodeByBinding(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleSendVerifyCodeByForgotPassword(PackedData param) {
        // The String that SendVerifyCodeByForgotPasswordWork returns becomes the data.
        PackedData result;
        try {
            SendVerifyCodeByForgotPasswordWork svc = new SendVerifyCodeByForgotPasswordWork();
            String lastMessageTime = svc.onExecuted(getContext(), param);
            param.setData(lastMessageTime);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<String>> sendVerifyCodeByForgotPassword(String account, String countryCode) {
        Type sugarUserType = new TypeToken<PackedData<String>>() {
        }.getType();
        // account goes under Account, and the second argument goes under LoginType.
        HashMap<String, String> params = new HashMap<>();
        params.put("Account", account);
        params.put("LoginType", countryCode);
        Observable<PackedData<String>> observable = appService.sendVerifyCodeByForgotPassword(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleSendVerifyCodeByForgotPassword(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleResetPassword(ResetPasswordWork rp, PackedData param) {

        // Uses the ResetPasswordWork instance that built the request, passed in by resetPassword,
        // rather than a new one.
        PackedData result;
        try {
            GartetorUser userV3 = rp.onExecuted(getContext(), param);
            param.setData(userV3);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> resetPassword(String account, String loginType, String verifyCode, String password) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // One instance serves both sides: getParams builds the request from the context and the
        // four values, and the same rp reads the reply in handleResetPassword.
        ResetPasswordWork rp = new ResetPasswordWork();
        HashMap<String, String> params = rp.getParams(getContext(), account, loginType, verifyCode, password);
        Observable<PackedData<GartetorUser>> observable = appService.resetPassword(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleResetPassword(rp, param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * The reset of ResetPasswordActivity, with what the forgot-password verification gave: the
     * member's id is the account, and the permission id goes in the request's one other field, the
     * login type.
     */
    public MusicPlayAlongTask<GartetorUser> resetPassword(String userId, String verifyCode, String permissionId, String password, TaskResultListener<GartetorUser> listener) {
        // Arguments are reordered for the four-argument resetPassword: userId, then permissionId,
        // then verifyCode and password.
        return TaskUtils.queueSingleTask(this, () -> replyData(resetPassword(userId, permissionId, verifyCode, password)), listener);
    }

    /**
     * Password recovery and the sign-in of a member upgrading from V2 (SignMenuFragment,
     * ForgetPasswordValidationActivity).
     */
    public MusicPlayAlongTask<GartetorUser> forgetPassword(String account, TaskResultListener<GartetorUser> listener) {
        // isEmail picks both the endpoint and the work: email recovery for an address, phone
        // recovery for any other account.
        if (GartetorUtils.isEmail(account)) {
            return queueApiWork(R.string.api_usr_forget_password_by_email, new EmailForgetPwdWork(account), listener);
        }
        return queueApiWork(R.string.api_usr_forget_password_by_phone, new PhoneForgetPwdWork(account), listener);
    }

    public MusicPlayAlongTask<ForgetPasswordValidation> forgetPasswordVerify(String userId, String verifyCode, TaskResultListener<ForgetPasswordValidation> listener) {
        // No token is set on this executor; ForgetPwdVerifyWork carries the user id and the verify
        // code.
        MiladorAPIExecutor<PackedData<ForgetPasswordValidation>, ForgetPasswordValidation, ForgetPasswordValidation> executor =
                ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_usr_forget_password_verify);
        return executor.setExecutionHandler(new ForgetPwdVerifyWork(userId, verifyCode))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<GartetorUser> signInFromV2Upgrade(String v2Token, TaskResultListener<GartetorUser> listener) {
        // v2Token goes to SignInByV2TokenWork, and no current token is set on the executor.
        MiladorAPIExecutor<PackedData<GartetorUser>, GartetorUser, GartetorUser> executor =
                ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_usr_sign_in_by_v2_token);
        return executor.setExecutionHandler(new SignInByV2TokenWork(v2Token))
                .asyncExecute(this, listener);
    }

    PackedData handleSendVerifyCodeBySignUp(PackedData param) {
        // Reads the reply with SendVerifyCodeByForgotPasswordWork, the work
        // handleSendVerifyCodeByForgotPassword also uses; its String becomes the data.
        PackedData result;
        try {
            SendVerifyCodeByForgotPasswordWork svc = new SendVerifyCodeByForgotPasswordWork();
            String lastMessageTime = svc.onExecuted(getContext(), param);
            param.setData(lastMessageTime);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<String>> sendVerifyCodeBySignUp(String countryCode, String account) {
        Type sugarUserType = new TypeToken<PackedData<String>>() {
        }.getType();
        // CountryCode and Phone are sent; a null country code goes in as a null value, which
        // HashMap accepts.
        HashMap<String, String> params = new HashMap<>();
        params.put("CountryCode", countryCode);
        params.put("Phone", account);
        Observable<PackedData<String>> observable = appService.sendVerifyCodeBySignUp(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleSendVerifyCodeBySignUp(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * The sign-up code of GartetorSignUpActivity, for an account of login type "0" (a China mobile
     * number: country code 86) or "1" (an email, which has no country code).
     */
    public MusicPlayAlongTask<String> sendVerifyCodeBySignUp(String account, String loginType, TaskResultListener<String> listener) {
        String countryCode = GartetorUser.LOGIN_TYPE_MOBILE.equals(loginType) ? "86" : null;
        // The country code is fixed before queueing; the task runs the Rx request and unwraps its
        // String reply.
        return TaskUtils.queueSingleTask(this, () -> replyData(sendVerifyCodeBySignUp(countryCode, account)), listener);
    }

    PackedData handleCheckVerifyCode(PackedData param) {
        // CheckVerifyCodeWork returns a GartetorUser, which becomes the data.
        PackedData result;
        try {
            CheckVerifyCodeWork svc = new CheckVerifyCodeWork();
            GartetorUser userThird = svc.onExecuted(getContext(), param);
            param.setData(userThird);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> checkVerifyCode(String account, String countryCode, String verifyCode) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // The second argument goes under LoginType, and the device id and name go along with the
        // code.
        HashMap<String, String> params = new HashMap<>();
        params.put("Account", account);
        params.put("LoginType", countryCode);
        params.put("VerifyCode", verifyCode);
        params.put("DeviceID",GartetorUtils.getDeviceID(getContext()));
        params.put("DeviceName",AppUtils.getDeviceName());
        Observable<PackedData<GartetorUser>> observable = appService.checkVerifyCode(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleCheckVerifyCode(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleSignUp(PackedData param) {
        // SignUpWork reads the sign-up reply into the new GartetorUser.
        PackedData result;
        try {
            SignUpWork spw = new SignUpWork();
            GartetorUser userThird = spw.onExecuted(getContext(), param);
            param.setData(userThird);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> signUp(String countryCode, String account, String accessToken) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        // accessToken is sent as VerifyCode, and device id and name are added as in
        // checkVerifyCode.
        HashMap<String, String> params = new HashMap<>();
        params.put("CountryCode", countryCode);
        params.put("Phone", account);
        params.put("VerifyCode", accessToken);
        params.put("DeviceID",GartetorUtils.getDeviceID(getContext()));
        params.put("DeviceName",AppUtils.getDeviceName());
        Observable<PackedData<GartetorUser>> observable = appService.signUp(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleSignUp(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * The sign-up of GartetorSignUpActivity (a China mobile number or an email): signs up with the
     * account and its verify code, then gives the new member its password and nickname. The
     * listener gets the member as the last call returns it.
     */
    public MusicPlayAlongTask<GartetorUser> signUp(String account, String password, String nickName, String verifyCode, TaskResultListener<GartetorUser> listener) {
        // A China mobile number sends country code 86; anything else, such as an email, sends
        // null.
        String countryCode = GartetorUtils.isChinaMobileNumber(account) ? "86" : null;
        return TaskUtils.queueSingleTask(this, () -> {
            // Step one signs up. replyData throws on failure, so no later step runs and the
            // listener gets that exception.
            GartetorUser user = replyData(signUp(countryCode, account, verifyCode));
            // Step two sets the password, given an empty old password. Only a failure here
            // matters; the String reply is dropped.
            replyData(modifyPassword("", password));
            // The nickname goes on the user from step one, which is then sent whole through
            // asyncUpdateUserData; the reply of that last call is the task's result.
            user.setNickName(nickName);
            return replyData(asyncUpdateUserData(user));
        }, listener);
    }

    PackedData handleRedeemProductByCredit(String productIDs, PackedData param) {
        // RedeemProductWork gets the productIDs string the request sent, and returns the updated
        // GartetorUser set as the data.
        PackedData result;
        try {
            RedeemProductWork rpw = new RedeemProductWork(productIDs);
            GartetorUser redeemedData = rpw.onExecuted(getContext(), param);
            param.setData(redeemedData);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> redeemProductByCredit(String productIDs) {
        Type sugarUserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        HashMap<String, String> params = new HashMap<>();
        // productIDs is sent as one string under ProductIDs.
        params.put("ProductIDs", productIDs);
        SharedPrefManager shared = SharedPrefManager.shared();
        String latitude = shared.getLastLatitude();
        String longitude = shared.getLastLongitude();
        // LatLng is added only when both stored coordinates are non-empty, joined as
        // latitude,longitude: "10.5" and "20.25" give "10.5,20.25".
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            params.put("LatLng", latitude + "," + longitude);
        }
        Observable<PackedData<GartetorUser>> observable = appService.redeemProductByCredit(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleRedeemProductByCredit(productIDs, param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * The same redeem with credits as a task of this manager: the listener gets the updated user.
     */
    public MusicPlayAlongTask<GartetorUser> redeemProductByCredit(String productId, TaskResultListener<GartetorUser> listener) {
        // Task form on the api executor for R.string.api_redeem_credit with the current token; the
        // listener gets the user RedeemProductWork returns.
        MiladorAPIExecutor<PackedData<GartetorUser>, GartetorUser, GartetorUser> executor =
                ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_redeem_credit);
        return executor.setToken(SharedPrefManager.shared().getTokenId())
                .setExecutionHandler(new RedeemProductWork(productId))
                .asyncExecute(this, listener);
    }

    PackedData handleRedeemInvitationalCode(PackedData param) {
        // RedeemCreditWork.onCalled yields the Reward that becomes the data.
        PackedData result;
        try {
            RedeemCreditWork rcw = new RedeemCreditWork();
            Reward reward = rcw.onCalled(getContext(), param);
            param.setData(reward);
            result = param;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<Reward>> redeemInvitationalCode(String inviteCode) {
        Type sugarUserType = new TypeToken<PackedData<Reward>>() {
        }.getType();
        // Sends the code under InviteCode; handleRedeemInvitationalCode reads the Reward.
        HashMap<String, String> params = new HashMap<>();
        params.put("InviteCode", inviteCode);
        Observable<PackedData<Reward>> observable = appService.redeemInvitationalCode(params)
                .compose(RxUtils.PostCacheTransformer(sugarUserType))
                .map(param -> {
                    return handleRedeemInvitationalCode(param);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleCheckAppUpgrade(PackedData data) {
        // CheckAppUpgradationWork reads the reply into an AppVersion set as the data.
        PackedData result;
        try {
            CheckAppUpgradationWork cu = new CheckAppUpgradationWork();
            AppVersion upgradationInfo = cu.onExecuted(getContext(), data);

            data.setData(upgradationInfo);
            result = data;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<AppVersion>> checkAppUpgrade() {
        Type updationType = new TypeToken<PackedData<AppVersion>>() {
        }.getType();
        // No parameters; each reply goes through handleCheckAppUpgrade.
        Observable<PackedData<AppVersion>> observable = appService.checkAppUpgrade()
                .compose(RxUtils.PostCacheTransformer(updationType))
                .map(data -> {
                    return handleCheckAppUpgrade(data);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    /**
     * 拉取奖励信息
     */
    public MusicPlayAlongTask<Reward> checkReward(int group, TaskResultListener<Reward> listener) {
        // group goes to CheckRewardWork; the task is built with the application context and
        // registered through addTask.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new CheckRewardWork(group));
        SingleTask<Reward> task = TaskUtils.obtainSigleTask(builder.build(), listener);
        addTask(task);
        return task;
    }

    /**
     * 刷新用户信息
     */
    public MusicPlayAlongTask<GartetorUser> updateUserDataWithoutSync(final GartetorUser data, TaskResultListener<GartetorUser> listener) {
        // Runs UpdateUserData(data) on the local data executor; the listener gets the user it
        // returns.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new UpdateUserData(data))
                .asyncExecute(this, listener);
    }

    public Observable<PackedData<String>> modifyPassword(String oldPassword, String newPassword) {
        Type boolType = new TypeToken<PackedData<String>>() {
        }.getType();

        // Both passwords are DES-encrypted with one key before sending; signUp calls this with an
        // empty old password.
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            String key = SecureUtils.getDESKey(null, 0);
            oldPassword = SecureUtils.desEncrypt(key, oldPassword);
            newPassword = SecureUtils.desEncrypt(key, newPassword);

            params.put("OldPassword", oldPassword);
            params.put("NewPassword", newPassword);

        } catch (Exception e) {
            // An encryption failure is logged, not thrown; the request below is sent either way.
            Log.e(this.getClass().getSimpleName(), "encryptData exception :" + e, e);
        }

        return appService.modifyPassword(params)
                .compose(RxUtils.PostCacheTransformer(boolType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleAsyncProductsBySectionId(int rows, PackedData data) {
        // Builds a new success reply around the ResultPage that SpecialSectionProductsWork
        // returns, given the same rows the request asked for.
        PackedData result;
        try {
            SpecialSectionProductsWork ssp = new SpecialSectionProductsWork(rows);
            ResultPage<List<ProductV3>> products = ssp.onExecuted(getContext(), data);

            PackedData temp = new PackedData();
            temp.setStatus(PackedData.RESULT_SUCCESS_CODE);
            temp.setData(products);
            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<ResultPage<List<ProductV3>>>> asyncProductsBySectionId(String sectionId, int rows) {
        Type pageType = new TypeToken<PackedData<ResultPage<List<ProductV3>>>>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("OperateNo", sectionId);
        // PageNum is sent only for positive rows, as a string: rows 20 gives "20", and rows 0 or
        // less sends no PageNum.
        if (rows > 0) {
            params.put("PageNum", String.valueOf(rows));
        }

        Observable<PackedData<ResultPage<List<ProductV3>>>> observable = appService.asyncProductsBySectionId(params)
                .compose(RxUtils.PostCacheTransformer(pageType))
                .map(data -> {
                    return handleAsyncProductsBySectionId(rows, data);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAsyncProductsBySongListId(int rows, PackedData data) {
        // Same new success reply as handleAsyncProductsBySectionId, with GartetorSongListWork
        // reading the page.
        PackedData result;
        try {
            GartetorSongListWork work = new GartetorSongListWork(rows);
            ResultPage<List<ProductV3>> products = work.onExecuted(getContext(), data);

            PackedData temp = new PackedData();
            temp.setStatus(PackedData.RESULT_SUCCESS_CODE);
            temp.setData(products);
            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<ResultPage<List<ProductV3>>>> asyncProductsBySongListId(String songListId, int rows) {
        Type pageType = new TypeToken<PackedData<ResultPage<List<ProductV3>>>>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SongListNo", songListId);
        // Same PageNum rule as asyncProductsBySectionId, keyed here by SongListNo.
        if (rows > 0) {
            params.put("PageNum", String.valueOf(rows));
        }

        Observable<PackedData<ResultPage<List<ProductV3>>>> observable = appService.asyncProductsBySongListId(params)
                .compose(RxUtils.PostCacheTransformer(pageType))
                .map(data -> {
                    return handleAsyncProductsBySongListId(rows, data);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<String>> shareProductToFriends(String productId, List<String> memberNos) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        // The product id and the list of member numbers go as ProductID and FriendList; the reply
        // is not post-processed.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ProductID", productId);
        params.put("FriendList", memberNos);
        return appService.shareProductToFriends(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleAsyncUpdateUserData(UpdateUserWork rt, PackedData pdata) {
        // Uses the UpdateUserWork instance that built the request, passed in by
        // asyncUpdateUserData.
        PackedData result;
        try {
            GartetorUser gartetorUser = rt.onExecuted(getContext(), pdata);
            pdata.setData(gartetorUser);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> asyncUpdateUserData(GartetorUser data) {
        Type dataType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();

        UpdateUserWork rt = new UpdateUserWork();
        // getParams builds the map from the user; it is cast to HashMap for the service call, and
        // the same rt reads the reply.
        HashMap<String, Object> params = (HashMap<String, Object>) rt.getParams(data);

        Observable<PackedData<GartetorUser>> observable = appService.asyncUpdateUserData(params)
                .compose(RxUtils.PostCacheTransformer(dataType))
                .map(pdata -> {
                    return handleAsyncUpdateUserData(rt, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<List<GartetorImage>>> asyncFetchUserAvatars(String userId) {
        Type pType = new TypeToken<PackedData<List<GartetorImage>>>() {
        }.getType();
        Observable<PackedData<List<GartetorImage>>> observable = null;
        // An empty or null userId asks for the signed-in member's avatars; any other id goes as
        // MemberNo to the second endpoint.
        if (TextUtils.isEmpty(userId)) {
            observable = appService.asyncFetchUserAvatarsMember()
                    .compose(RxUtils.PostCacheTransformer(pType))
                    .compose(RxUtils.switchIOAndMainThreadTransformer());
        } else {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("MemberNo", userId);
            observable = appService.asyncFetchUserAvatarsActivitie(param)
                    .compose(RxUtils.PostCacheTransformer(pType))
                    .compose(RxUtils.switchIOAndMainThreadTransformer());
        }
        return observable;
    }

    public Observable<PackedData<List<UserSubscription>>> asyncUserSubscriptions() {
        Type pType = new TypeToken<PackedData<List<UserSubscription>>>() {
        }.getType();
        // Subscriptions come back as decoded, with no handle step.
        return appService.asyncUserSubscriptions()
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public MusicPlayAlongTask<SearchResultV3> searchByKeyword(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Local simple search through GetSimpleSearchResultWork on the data executor.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetSimpleSearchResultWork(keyword))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedSinglesByName(String keyword, TaskResultListener<SearchResultV3> listener) {
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        // The search methods below differ only in GetAllSearchResultWork's second argument and in
        // the column for setOrderField. That argument is 1 here, 2 for the packaged ones, 0 for
        // users, 3 and 4 for searchAll*; the columns are prod_title, prod_publish_date or
        // prod_price.
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 1);
        wk.setOrderField("prod_title");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedSinglesByTime(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Same scope 1 as getAllSearchedSinglesByName, ordered by prod_publish_date.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 1);
        wk.setOrderField("prod_publish_date");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedSinglesByPrice(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Same scope 1, ordered by prod_price.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 1);
        wk.setOrderField("prod_price");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedPackagedsByName(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 2, ordered by prod_title.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 2);
        wk.setOrderField("prod_title");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedPackagedsByTime(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 2, ordered by prod_publish_date.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 2);
        wk.setOrderField("prod_publish_date");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedPackagedsByPrice(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 2, ordered by prod_price.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 2);
        wk.setOrderField("prod_price");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedUsersByName(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 0; the user search orders by the same prod_ columns as the product searches.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 0);
        wk.setOrderField("prod_title");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedUsersByTime(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 0, ordered by prod_publish_date.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 0);
        wk.setOrderField("prod_publish_date");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> getAllSearchedUsersByPrice(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 0, ordered by prod_price.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 0);
        wk.setOrderField("prod_price");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllSinglesByName(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 3, ordered by prod_title.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 3);
        wk.setOrderField("prod_title");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllSinglesByTime(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 3, ordered by prod_publish_date.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 3);
        wk.setOrderField("prod_publish_date");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllSinglesByPrice(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 3, ordered by prod_price.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 3);
        wk.setOrderField("prod_price");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllPackagedsByName(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 4, ordered by prod_title.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 4);
        wk.setOrderField("prod_title");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllPackagedsByTime(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 4, ordered by prod_publish_date.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 4);
        wk.setOrderField("prod_publish_date");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<SearchResultV3> searchAllPackagedsByPrice(String keyword, TaskResultListener<SearchResultV3> listener) {
        // Scope 4, ordered by prod_price.
        LocalDataExecutor<SearchResultV3, SearchResultV3> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllSearchResultWork wk = new GetAllSearchResultWork(keyword, 4);
        wk.setOrderField("prod_price");
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    PackedData handleSetUserAvatar(String url, PackedData pdata) {
        PackedData result;
        // AvatarAccessWork, built with the image id, turns the reply into the member's image list;
        // the raw List cast is unchecked.
        try {
            AvatarAccessWork rt = new AvatarAccessWork(url);
            List<GartetorImage> imgs = (List) rt.onCalled(getContext(), pdata);
            pdata.setData(imgs);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<GartetorImage>>> setUserAvatar(String url) {
        Type pType = new TypeToken<PackedData<List<GartetorImage>>>() {
        }.getType();

        // The url argument is sent as ImgID.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("ImgID", url);
        Observable<PackedData<List<GartetorImage>>> observable = appService.setUserAvatar(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleSetUserAvatar(url, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleDeleteUserAvatar(String url, PackedData pdata) {
        PackedData result;
        // Reads the delete reply with the same AvatarAccessWork as handleSetUserAvatar.
        try {
            AvatarAccessWork rt = new AvatarAccessWork(url);
            List<GartetorImage> imgs = (List) rt.onCalled(getContext(), pdata);
            pdata.setData(imgs);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<GartetorImage>>> deleteUserAvatar(String url) {
        Type pType = new TypeToken<PackedData<List<GartetorImage>>>() {
        }.getType();

        // The url argument is sent as ImgID, as in setUserAvatar.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("ImgID", url);
        Observable<PackedData<List<GartetorImage>>> observable = appService.deleteUserAvatar(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleDeleteUserAvatar(url, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAsyncFetchTransHistory(PackedData pdata) {
        PackedData result;
        // Builds a new success reply around the page that TransOrderHistoryWork returns, dropping
        // the server's own status.
        try {
            TransOrderHistoryWork rt = new TransOrderHistoryWork();
            ResultPage<List<TransOrder>> page = rt.onExecuted(getContext(), pdata);
            PackedData temp = new PackedData();
            temp.setData(page);
            temp.setStatus(PackedData.RESULT_SUCCESS_CODE);
            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<ResultPage<List<TransOrder>>>> asyncFetchTransHistory(int pageNum) {
        Type pType = new TypeToken<PackedData<List<TransOrder>>>() {
        }.getType();
        // TransOrderHistoryWork builds the page parameters from pageNum.
        Map<String, String> params = new TransOrderHistoryWork().getParams(pageNum);
        Observable<PackedData<ResultPage<List<TransOrder>>>> observable = appService.asyncFetchTransHistory(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchTransHistory(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<List<GartetorUser>>> asyncFetchMyFriends() {
        // Shortcut for all friends, with no product filter.
        return asyncFetchMyFriends(null);
    }

    public Observable<PackedData<List<GartetorUser>>> asyncFetchMyFriends(String productId) {
        Type pType = new TypeToken<PackedData<List<GartetorUser>>>() {
        }.getType();
        Observable<PackedData<List<GartetorUser>>> observable = null;
        // An empty or null product id asks for all friends; a product id switches to the by-gift
        // endpoint with ProductID.
        if (TextUtils.isEmpty(productId)) {
            observable = appService.asyncFetchMyFriends().compose(RxUtils.PostCacheTransformer(pType))
                    .compose(RxUtils.switchIOAndMainThreadTransformer());
        } else {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("ProductID", productId);
            observable = appService.asyncFetchMyFriendsByGift(param).compose(RxUtils.PostCacheTransformer(pType))
                    .compose(RxUtils.switchIOAndMainThreadTransformer());
        }
        return observable;
    }

    public Observable<PackedData<PackedBanzdoUserRelations>> asyncFetchAllRelatingUsers() {
        Type pType = new TypeToken<PackedData<PackedBanzdoUserRelations>>() {
        }.getType();
        // The relations come back as decoded, with no handle step.
        return appService.asyncFetchAllRelatingUsers()
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData<List<GartetorUser>>> searchGartetorUsers(String keyword) {
        Type pType = new TypeToken<PackedData<List<GartetorUser>>>() {
        }.getType();
        // The keyword is sent as it is under Keyword.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Keyword", keyword);
        return appService.searchGartetorUsers(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public MusicPlayAlongTask<DisplayKeywords> getDisplayKeywords(TaskResultListener<DisplayKeywords> listener) {
        // Display keywords are read locally through GetKeywordsWork.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetKeywordsWork())
                .asyncExecute(this, listener);
    }

    public Observable<PackedData<List<GartetorUser>>> asyncFetchUserFriends(String userNo) {
        Type pType = new TypeToken<PackedData<List<GartetorUser>>>() {
        }.getType();
        // Another member's friends, by member number.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        return appService.asyncFetchUserFriends(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleAsyncFetchUserFavorites(PackedData pdata) {
        PackedData result;
        // GartetorUserFavoritesWork reads the reply into a PackedFavorite set as the data.
        try {
            GartetorUserFavoritesWork rt = new GartetorUserFavoritesWork();
            PackedFavorite packedFavorite = rt.onExecuted(getContext(), pdata);
            pdata.setData(packedFavorite);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<PackedFavorite>> asyncFetchUserFavorites(String userNo) {
        Type pType = new TypeToken<PackedData<PackedFavorite>>() {
        }.getType();
        // Another member's favorites by MemberNo; each reply goes through
        // handleAsyncFetchUserFavorites.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        Observable<PackedData<PackedFavorite>> observable = appService.asyncFetchUserFavorites(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchUserFavorites(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<PackedMissions>> asyncFetchUserMissions(String userNo) {
        Type pType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();
        // Another member's missions by MemberNo, with no handle step.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        return appService.asyncFetchUserMissions(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData<String>> sendFriendInvitation(String userNo) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        // Each of the three invitation calls sends only MemberNo; the endpoint alone decides
        // whether it sends, cancels or accepts.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        return appService.sendFriendInvitation(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData<String>> cancelFriendInvitation(String userNo) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        // Cancels an invitation to this member number.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        return appService.cancelFriendInvitation(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData<String>> acceptFriendInvitation(String userNo) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        // Accepts the invitation from this member number.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("MemberNo", userNo);
        return appService.acceptFriendInvitation(param)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleUpdateAllProductsInfo(AllProductsInfoUpdateWork rt, PackedData pdata) {
        PackedData result;
        // Uses the AllProductsInfoUpdateWork instance that built the request.
        try {
            List<ProductV3> products = rt.onExecuted(getContext(), pdata);
            pdata.setData(products);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<ProductV3>>> updateAllProductsInfo() {
        Type pType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        // AllProductsInfoUpdateWork builds the parameters from the context, and the same rt reads
        // the reply.
        AllProductsInfoUpdateWork rt = new AllProductsInfoUpdateWork();
        HashMap<String, String> params = rt.getParams(getContext());
        Observable<PackedData<List<ProductV3>>> observable = appService.updateAllProductsInfo(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleUpdateAllProductsInfo(rt, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAsyncFetchMyProductsInfo(PackedData pdata) {
        PackedData result;
        // MyProductsInfoWork reads the server's summary, then local data fills in the downloaded
        // count and, offline, the playlists.
        try {
            MyProductsInfoWork rt = new MyProductsInfoWork();
            PackedMyProductsInfo info = rt.onExecuted(getContext(), pdata);
            // The downloaded count comes from the local table, not the server: a count query over
            // downloading-product rows.
            QueryBuilder<DownloadingProductTable, String> queryBuilder = GartetorDBHelper.getDatabaseHelper(getContext()).getDownloadingProductDao().queryBuilder();
            queryBuilder.setCountOf(true);
            // Rows count when dl_product_type is ProductV3.TYPE_SINGLE and dl_status is 3; countOf
            // returns a long, which is narrowed to int.
            Where<DownloadingProductTable, String> where = queryBuilder.where();
            where.eq("dl_product_type", ProductV3.TYPE_SINGLE).and().eq("dl_status", 3);
            info.setMyDownloadedProductCount((int) queryBuilder.countOf());

            pdata.setData(info);
            // Offline, the playlists come from the JSON saved in SharedPrefManager; online, the
            // server's value is kept.
            if (!AppUtils.isNetworkAvailable(getContext())) {
                String playlistJsonString = SharedPrefManager.shared(getContext()).getUserPlayListJson();
                ((PackedMyProductsInfo) pdata.getData()).setPlaylistsJsonString(playlistJsonString);
            }
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<PackedMyProductsInfo>> asyncFetchMyProductsInfo() {
        Type pType = new TypeToken<PackedData<PackedMyProductsInfo>>() {
        }.getType();
        Observable<PackedData<PackedMyProductsInfo>> observable = appService.asyncFetchMyProductsInfo()
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchMyProductsInfo(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<List<ProductV3>> getUserFavoredSingles(List<ProductV3> singles, TaskResultListener<List<ProductV3>> listener) {
        // GetGartetorUserFavoredProductsWork gets the singles passed in, with TYPE_SINGLE.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new GetGartetorUserFavoredProductsWork(singles, ProductV3.TYPE_SINGLE));
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getUserFavoredPackages(List<ProductV3> bundles, TaskResultListener<List<ProductV3>> listener) {
        // The same work with the bundles passed in and TYPE_PACKAGE.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new GetGartetorUserFavoredProductsWork(bundles, ProductV3.TYPE_PACKAGE));
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    public MusicPlayAlongTask<List<ContactQuestionType>> getContactQuestTypeList(TaskResultListener<List<ContactQuestionType>> listener) {
        LocalDataExecutor<List<ContactQuestionType>, List<ContactQuestionType>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        LocalContactQuestionTypeWork wk = new LocalContactQuestionTypeWork();
        // setAccess(0) is the one setting made before the executor runs
        // LocalContactQuestionTypeWork.
        wk.setAccess(0);
        executor.setExecutionHandler(wk);
        return executor.asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<TencentCountryCode>> getTencentCountryCodeList(TaskResultListener<List<TencentCountryCode>> listener) {
        LocalDataExecutor<List<TencentCountryCode>, List<TencentCountryCode>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        LocalTencentCountryCodeWork wk = new LocalTencentCountryCodeWork();
        // Same setup as getContactQuestTypeList, with LocalTencentCountryCodeWork.
        wk.setAccess(0);
        executor.setExecutionHandler(wk);
        return executor.asyncExecute(this, listener);
    }

    PackedData handleBookmarkProductAdd(PackedData pdata) {
        PackedData result;
        // ProductFavorWork reads the add reply into a FavorResult.
        try {
            ProductFavorWork rt = new ProductFavorWork();
            FavorResult packedFavorite = rt.onExecuted(getContext(), pdata);
            pdata.setData(packedFavorite);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    PackedData handleBookmarkProductCancel(PackedData pdata) {
        PackedData result;
        // The cancel reply is read by the same ProductFavorWork as the add reply.
        try {
            ProductFavorWork rt = new ProductFavorWork();
            FavorResult packedFavorite = rt.onExecuted(getContext(), pdata);
            pdata.setData(packedFavorite);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<FavorResult>> bookmarkProduct(ProductV3 data) {
        Type pType = new TypeToken<PackedData<FavorResult>>() {
        }.getType();
        HashMap<String, String> params = new HashMap<>();
        // Type is "1" in both directions of the toggle.
        params.put("Type", "1");

        RuntimeExceptionDao<FavoriteProductTable, String> dao = GartetorDBHelper.getDatabaseHelper(getContext()).getfavoriteProductDao();
        // A row for this product id means favorited, and the product's own flag is overwritten
        // from the table: no row gives false, which picks the add endpoint.
        FavoriteProductTable ft = dao.queryForId(data.getProductId());
        if (ft == null) {
            data.setFavorited(false);
        } else {
            data.setFavorited(true);
        }

        if (data != null) {
            params.put("ProductID", data.getProductId());
        }

        Observable<PackedData<FavorResult>> observable = null;
        // Not favorited adds the bookmark; favorited cancels it, so each call flips the state.
        if (data != null && !data.isFavorited()) {
            observable = appService.bookmarkProductAdd(params)
                    .compose(RxUtils.PostCacheTransformer(pType))
                    .map(pdata -> {
                        return handleBookmarkProductAdd(pdata);
                    })
                    .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        } else {
            observable = appService.bookmarkProductCancel(params)
                    .compose(RxUtils.PostCacheTransformer(pType))
                    .map(pdata -> {
                        return handleBookmarkProductCancel(pdata);
                    })
                    .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        }
        return observable;
    }

    PackedData handleAsyncFetchUserGifts(PackedData pdata) {
        PackedData result;
        // AllGiftsWork.onCalled reads the reply into UserGifts set as the data.
        try {
            AllGiftsWork rt = new AllGiftsWork();
            UserGifts gifts = (UserGifts) rt.onCalled(getContext(), pdata);
            pdata.setData(gifts);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<UserGifts>> asyncFetchUserGifts() {
        Type pType = new TypeToken<PackedData<UserGifts>>() {
        }.getType();
        // No parameters; each reply goes through handleAsyncFetchUserGifts.
        Observable<PackedData<UserGifts>> observable = appService.asyncFetchUserGifts()
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchUserGifts(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAsyncFetchProductDetailRecommend(PackedData pdata) {
        PackedData result;
        // ProductRecommendWork.onCalled yields the ProductRecommend set as the data.
        try {
            ProductRecommendWork rt = new ProductRecommendWork();
            ProductRecommend gifts = (ProductRecommend) rt.onCalled(getContext(), pdata);
            pdata.setData(gifts);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<ProductRecommend>> asyncFetchProductDetailRecommend(String productId) {
        Type pType = new TypeToken<PackedData<ProductRecommend>>() {
        }.getType();
        // One product's recommendations, keyed by ProductID.
        HashMap<String, String> params = new HashMap<>();
        params.put("ProductID", productId);
        Observable<PackedData<ProductRecommend>> observable = appService.asyncFetchProductDetailRecommend(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchProductDetailRecommend(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleReceiveGift(PackedData pdata) {
        PackedData result;
        // ReceiveGiftWork returns the updated UserGifts after the gift is taken.
        try {
            ReceiveGiftWork rt = new ReceiveGiftWork();
            UserGifts gifts = (UserGifts) rt.onCalled(getContext(), pdata);
            pdata.setData(gifts);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<UserGifts>> receiveGift(String giftId) {
        Type pType = new TypeToken<PackedData<UserGifts>>() {
        }.getType();
        // The gift is named by GiftID.
        HashMap<String, String> params = new HashMap<>();
        params.put("GiftID", giftId);
        Observable<PackedData<UserGifts>> observable = appService.receiveGift(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleReceiveGift(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleCheckRedeemGiftCard(PackedData pdata) {
        PackedData result;
        // The String data is read as a card token, the value redeemGiftCard takes.
        try {
            CheckGiftCardRedeemWork rt = new CheckGiftCardRedeemWork();
            String cardToken = (String) rt.onExecuted(getContext(), pdata);
            pdata.setData(cardToken);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<String>> checkRedeemGiftCard(String cardNumber) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        // CheckGiftCardRedeemWork builds the parameters from the card number.
        CheckGiftCardRedeemWork rt = new CheckGiftCardRedeemWork();
        Map<String, String> params = rt.getParams(cardNumber);
        Observable<PackedData<String>> observable = appService.checkRedeemGiftCard(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleCheckRedeemGiftCard(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleRedeemGiftCard(PackedData pdata) {
        PackedData result;
        // GiftCardRedeemWork reads the reply into the Reward.
        try {
            GiftCardRedeemWork rt = new GiftCardRedeemWork();
            Reward reward = (Reward) rt.onExecuted(getContext(), pdata);
            pdata.setData(reward);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<Reward>> redeemGiftCard(String cardToken) {
        Type pType = new TypeToken<PackedData<Reward>>() {
        }.getType();
        // GiftCardRedeemWork builds the parameters from the card token that checkRedeemGiftCard
        // produced.
        GiftCardRedeemWork rt = new GiftCardRedeemWork();
        Map<String, String> params = rt.getParams(cardToken);
        Observable<PackedData<Reward>> observable = appService.redeemGiftCard(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleRedeemGiftCard(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<String>> sendIssueToGartetor(String currentUserNo, String currentUserName, String phone, String cateId, String source, String images) {
        Type pType = new TypeToken<PackedData<String>>() {
        }.getType();
        HashMap<String, String> params = new HashMap<>();
        // Phone is sent only when non-empty; cateId goes as GroupID and images as Content.
        if (!TextUtils.isEmpty(phone)) {
            params.put("Phone", phone);
        }
        params.put("GroupID", cateId);
        params.put("Content", images);
        return appService.sendIssueToGartetor(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public MusicPlayAlongTask<List<ProductV3>> getNeedUpdateProducts(TaskResultListener<List<ProductV3>> listener) {
        // GetNeedUpdateProductsWork runs on the data worker; the listener gets the products it
        // returns.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<ProductV3>(getContext());
        builder.setWork(new GetNeedUpdateProductsWork());
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    PackedData handleAsyncFetchGartetorNotifications(PackedData pdata) {
        PackedData result;
        // AllGartetorNotificationsWork reads the reply into PackedNotifications.
        try {
            AllGartetorNotificationsWork rt = new AllGartetorNotificationsWork();
            PackedNotifications notis = (PackedNotifications) rt.onExecuted(getContext(), pdata);
            pdata.setData(notis);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<PackedNotifications>> asyncFetchGartetorNotifications() {
        Type pType = new TypeToken<PackedData<PackedNotifications>>() {
        }.getType();
        // No parameters; each reply goes through handleAsyncFetchGartetorNotifications.
        Observable<PackedData<PackedNotifications>> observable = appService.asyncFetchGartetorNotifications()
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchGartetorNotifications(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleReadGartetorNotifications(PackedData pdata) {
        PackedData result;
        // ReadGartetorMessageWork returns the notifications after the read is recorded.
        try {
            ReadGartetorMessageWork rt = new ReadGartetorMessageWork();
            PackedNotifications notis = (PackedNotifications) rt.onCalled(getContext(), pdata);
            pdata.setData(notis);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<PackedNotifications>> readGartetorNotifications(GartetorNotification gartetorNotification) {
        Type pType = new TypeToken<PackedData<PackedNotifications>>() {
        }.getType();
        // The notification's id and group go as NotiID and Group.
        HashMap<String, String> params = new HashMap<>();
        params.put("NotiID", gartetorNotification.getNotifyId());
        params.put("Group", gartetorNotification.getGroup());

        Observable<PackedData<PackedNotifications>> observable = appService.readGartetorNotifications(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleReadGartetorNotifications(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<List<GartetorNotification>> getMissionMessages(TaskResultListener<List<GartetorNotification>> listener) {
        // Each message list reads local notifications through GetGartetorNotificationWork with its
        // own group string: "0" here, "1" for friends, "2" for system.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetGartetorNotificationWork("0"))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<GartetorNotification>> getFriendMessages(TaskResultListener<List<GartetorNotification>> listener) {
        // Group "1" of the local notifications.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetGartetorNotificationWork("1"))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<GartetorNotification>> getSystemMessages(TaskResultListener<List<GartetorNotification>> listener) {
        // Group "2" of the local notifications.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetGartetorNotificationWork("2"))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<Playlist>> getAllPlaylists(TaskResultListener<List<Playlist>> listener) {
        // GetAllPlaylistsWork with no keyword; filterPlaylists and getSimpleAllPlaylists configure
        // the same work.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetAllPlaylistsWork())
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<PackedMyProductsInfo> getMyProductsInfo(TaskResultListener<PackedMyProductsInfo> listener) {
        // Local summary through GetMyProductsInfoWork, no request.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetMyProductsInfoWork())
                .asyncExecute(this, listener);
    }

    public Observable<PackedData<BindTeacherResult>> asyncBindTeacher(int teacherId) {
        Type pType = new TypeToken<PackedData<BindTeacherResult>>() {
        }.getType();
        // The teacher id goes as an Integer, so the map's value type is Integer.
        HashMap<String, Integer> params = new HashMap<>();
        params.put("TeacherId", teacherId);
        return appService.asyncBindTeacher(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleAsyncFetchMyCourse(PackedData pdata) {
        PackedData result;
        // GetMyCourseWork reads the reply into a course list; the cast is unchecked.
        try {
            GetMyCourseWork rt = new GetMyCourseWork();
            List<Course> courses = (List<Course>) rt.onExecuted(getContext(), pdata);
            pdata.setData(courses);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<Course>>> asyncFetchMyCourse() {
        Type pType = new TypeToken<PackedData<List<Course>>>() {
        }.getType();
        // No parameters; each reply goes through handleAsyncFetchMyCourse.
        Observable<PackedData<List<Course>>> observable = appService.asyncFetchMyCourse()
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchMyCourse(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<Playlist> getPlaylist(String playlistId, TaskResultListener<Playlist> listener) {
        // One playlist by id through GetPlaylistWork.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetPlaylistWork(playlistId))
                .asyncExecute(this, listener);
    }

    PackedData handleAsyncFetchSharedPlaylists(PackedData pdata) {
        PackedData result;
        // SharedPlaylistWork reads the reply into a list of PackedSharePlaylist.
        try {
            SharedPlaylistWork rt = new SharedPlaylistWork();
            List<PackedSharePlaylist> playlists = (List<PackedSharePlaylist>) rt.onExecuted(getContext(), pdata);
            pdata.setData(playlists);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<PackedSharePlaylist>>> asyncFetchSharedPlaylists() {
        Type pType = new TypeToken<PackedData<PackedSharePlaylist>>() {
        }.getType();
        // No parameters; each reply goes through handleAsyncFetchSharedPlaylists.
        Observable<PackedData<List<PackedSharePlaylist>>> observable = appService.asyncFetchSharedPlaylists()
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchSharedPlaylists(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAsyncFetchSharedPlaylist(PackedData pdata) {
        PackedData result;
        // SharedPlaylistWork2 reads one SharedPlaylist from the reply.
        try {
            SharedPlaylistWork2 rt = new SharedPlaylistWork2();
            SharedPlaylist playlist = (SharedPlaylist) rt.onExecuted(getContext(), pdata);
            pdata.setData(playlist);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<SharedPlaylist>> asyncFetchSharedPlaylist(String id) {
        Type pType = new TypeToken<PackedData<SharedPlaylist>>() {
        }.getType();
        // The playlist is named by ID.
        HashMap<String, String> params = new HashMap<>();
        params.put("ID", id);

        Observable<PackedData<SharedPlaylist>> observable = appService.asyncFetchSharedPlaylist(params)
                .compose(RxUtils.PostCacheTransformer(pType))
                .map(pdata -> {
                    return handleAsyncFetchSharedPlaylist(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<String>> shareSharedPlaylistToUsers(String packedId, List<GartetorUser> user) {
        Type sType = new TypeToken<PackedData<String>>() {
        }.getType();
        // ShareSharedPlaylistWork fills a fresh map with the packed id and the users.
        ShareSharedPlaylistWork rt = new ShareSharedPlaylistWork();
        Map<String, Object> params = rt.getParams(new HashMap<>(), packedId, user);
        return appService.shareSharedPlaylistToUsers(params)
                .compose(RxUtils.PostCacheTransformer(sType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    PackedData handleRemoveSharedPlaylist(String id, PackedData pdata) {
        PackedData result;
        // RemoveSharedPlaylistWork, built with the removed id, returns the remaining shared
        // playlists.
        try {
            RemoveSharedPlaylistWork rt = new RemoveSharedPlaylistWork(id);
            List<PackedSharePlaylist> ps = rt.onExecuted(getContext(), pdata);
            pdata.setData(ps);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<List<PackedSharePlaylist>>> removeSharedPlaylist(String id) {
        Type rType = new TypeToken<PackedData<PackedSharePlaylist>>() {
        }.getType();
        // The removed playlist is named by ID, and the same id reaches the handler.
        HashMap<String, String> params = new HashMap<>();
        params.put("ID", id);
        Observable<PackedData<List<PackedSharePlaylist>>> observable = appService.removeSharedPlaylist(params)
                .compose(RxUtils.PostCacheTransformer(rType))
                .map(pdata -> {
                    return handleRemoveSharedPlaylist(id, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<Integer> clearSharedPlaylistProducts() {
        // No listener: the task runs DelSharedPlaylistProductWork(null, null) and nobody is told
        // when it ends.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new DelSharedPlaylistProductWork(null, null))
                .asyncExecute(this, null);
    }

    public MusicPlayAlongTask<List<ProductV3>> getSharedPlaylistProducts(String playlistId, String userId, TaskResultListener<List<ProductV3>> listener) {
        // GetSharedPlaylistWork takes userId first and playlistId second, the reverse of this
        // method's parameters.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new GetSharedPlaylistWork(userId, playlistId));
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    PackedData handleAsyncFetchMyAllMissions(PackedData pdata) {
        PackedData result;
        // AllMissionWork reads the missions; on failure this returns null rather than an error
        // reply, so subscribers receive a null item.
        try {
            AllMissionWork rt = new AllMissionWork();
            PackedMissions missions = (PackedMissions) rt.onCalled(getContext(), pdata);
            pdata.setData(missions);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public Observable<PackedData<PackedMissions>> asyncFetchMyAllMissions() {
        Type aType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();
        // No parameters; each reply goes through handleAsyncFetchMyAllMissions.
        Observable<PackedData<PackedMissions>> observable = appService.asyncFetchMyAllMissions()
                .compose(RxUtils.PostCacheTransformer(aType))
                .map(pdata -> {
                    return handleAsyncFetchMyAllMissions(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleAcceptMissions(PackedData pdata) {
        PackedData result;
        // RedeemMissionRewardWork reads the reply; as in the other mission handlers, a failure
        // returns null.
        try {
            RedeemMissionRewardWork rt = new RedeemMissionRewardWork();
            PackedMissions missions = (PackedMissions) rt.onCalled(getContext(), pdata);
            pdata.setData(missions);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public Observable<PackedData<PackedMissions>> acceptMissions(List<Mission> missions) {
        Type mType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();
        // One id per mission, in list order; a null list gives an empty array, so MissionMIDs is
        // sent empty.
        String[] missionArray = new String[missions == null ? 0 : missions.size()];
        for (int i = 0; i < missionArray.length; i++) {
            missionArray[i] = missions.get(i).getMissionId();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("MissionMIDs", missionArray);
        Observable<PackedData<PackedMissions>> observable = appService.acceptMissions(params)
                .compose(RxUtils.PostCacheTransformer(mType))
                .map(pdata -> {
                    return handleAcceptMissions(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleRedeemAllMissionRewords(PackedData pdata) {
        PackedData result;
        // Same RedeemMissionRewardWork reading, returning null on failure.
        try {
            RedeemMissionRewardWork rt = new RedeemMissionRewardWork();
            PackedMissions info = (PackedMissions) rt.onCalled(getContext(), pdata);
            pdata.setData(info);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public Observable<PackedData<PackedMissions>> redeemAllMissionRewords() {
        Type mType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();
        // No parameters: all rewards at once.
        Observable<PackedData<PackedMissions>> observable = appService.redeemAllMissionRewords()
                .compose(RxUtils.PostCacheTransformer(mType))
                .map(pdata -> {
                    return handleRedeemAllMissionRewords(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    PackedData handleRedeemMissionRewords(PackedData pdata) {
        PackedData result;
        // Same RedeemMissionRewardWork reading, returning null on failure.
        try {
            RedeemMissionRewardWork rt = new RedeemMissionRewardWork();
            PackedMissions info = (PackedMissions) rt.onCalled(getContext(), pdata);
            pdata.setData(info);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public Observable<PackedData<PackedMissions>> redeemMissionRewords(List<Mission> missions) {
        Type mType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();
        // Collects every mission id in order, as acceptMissions does.
        String[] missionArray = new String[missions == null ? 0 : missions.size()];
        for (int i = 0; i < missionArray.length; i++) {
            missionArray[i] = missions.get(i).getMissionId();
        }
        HashMap<String, String> params = new HashMap<>();
        // Only the first mission's id is sent, under MissionMID.
        params.put("MissionMID", missionArray[0]);
        Observable<PackedData<PackedMissions>> observable = appService.redeemMissionRewords(params)
                .compose(RxUtils.PostCacheTransformer(mType))
                .map(pdata -> {
                    return handleRedeemMissionRewords(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<List<ProductV3>>> receiveProductInStore(String productID) {
        Type recType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        // A one-element list, so ReceiveProductForStoreWork builds the same map it would for many
        // products.
        List<String> products = new ArrayList<>(1);
        products.add(productID);
        Map<String, Object> args = new ReceiveProductForStoreWork().getParams(products, new HashMap<>());
        return appService.receiveProductInStore((HashMap<String, Object>) args)
                .compose(RxUtils.PostCacheTransformer(recType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public MusicPlayAlongTask<Integer> logMission(MissionLog log) {
        // Queued with no listener; LogMissionWork stores the one log added to it.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        LogMissionWork logMissionWork = new LogMissionWork();
        logMissionWork.addLog(log);
        builder.setWork(logMissionWork);
        return TaskUtils.queueSingleTask(this, builder.build(), null);
    }

    PackedData handleSharePlaylist(PackedData pdata) {
        PackedData result;
        // SharedPlaylistLinkWork reads the reply into a SharedPlaylistLink.
        try {
            SharedPlaylistLinkWork rt = new SharedPlaylistLinkWork();
            SharedPlaylistLink info = (SharedPlaylistLink) rt.onExecuted(getContext(), pdata);
            pdata.setData(info);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<SharedPlaylistLink>> sharePlaylist(String playlistId) {
        Type sType = new TypeToken<PackedData<SharedPlaylistLink>>() {
        }.getType();
        // SharedPlaylistLinkWork.getParam builds the map from the context and playlist id.
        HashMap<String, String> params = new SharedPlaylistLinkWork().getParam(getContext(), playlistId);
        Observable<PackedData<SharedPlaylistLink>> observable = appService.sharePlaylist(params)
                .compose(RxUtils.PostCacheTransformer(sType))
                .map(pdata -> {
                    return handleSharePlaylist(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public Observable<PackedData<String>> sharePlaylistToUsers(String playlistId, List<GartetorUser> user) {
        Type sType = new TypeToken<PackedData<String>>() {
        }.getType();
        SharePlaylistWork rt = new SharePlaylistWork();
        // A default RestAPIConfig from a fresh builder, and the playlist id wrapped in a
        // one-element array, go to SharePlaylistWork.getParams.
        RestAPIConfig.APIConfigBuilder configBuilder = new RestAPIConfig.APIConfigBuilder();
        Map<String, Object> params = rt.getParams(new HashMap<>(), getContext(), new String[]{playlistId}, user, configBuilder.create());
        return appService.sharePlaylistToUsers(params)
                .compose(RxUtils.PostCacheTransformer(sType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    public MusicPlayAlongTask<PlaylistResult> addToPlaylist(Playlist playlist, TaskResultListener<PlaylistResult> listener) {
        // A null playlist returns null and queues nothing, so the caller gets no task.
        if (playlist == null) {
            return null;
        }
        // The playlist goes, with its songs, to the member's playlists that the library shows and uploads
        return TaskUtils.queueSingleTask(this, () -> {
            List<String> productIds = new ArrayList<>();
            // Product ids are collected in the playlist's order.
            for (ProductV3 product : playlist.getList()) {
                productIds.add(product.getProductId());
            }
            // A random UUID becomes the new playlist's id, so adding the same playlist twice
            // creates two playlists.
            MySongDataManager.Holder.getInstance().addNewPlayList(UUID.randomUUID().toString(), playlist.getName(), productIds);
            // The result is an empty PlaylistResult; success is signalled by completion alone.
            return new PlaylistResult();
        }, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> createPlaylist(String playlistName, TaskResultListener<PlaylistResult> listener) {
        // PlaylistAccessWork's operation comes from its constructor: this method uses 1 and gives
        // only a name.
        Playlist pl = new Playlist();
        pl.setName(playlistName);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(1);
        work.setPlaylist(pl);
        // The operation code is passed again, as a string, as the first argument of asyncExecute.
        return executor.setExecutionHandler(work).asyncExecute("" + 1, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> deletePlaylist(String locationId, TaskResultListener<PlaylistResult> listener) {
        Playlist pl = new Playlist();
        // Operation 2, with only the playlist id set.
        pl.setId(locationId);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(2);
        work.setPlaylist(pl);
        return executor.setExecutionHandler(work).asyncExecute("" + 2, this, listener);
    }


    public MusicPlayAlongTask<PlaylistResult> updatePlaylistName(String id, String newName, TaskResultListener<PlaylistResult> listener) {
        Playlist pl = new Playlist();
        // Operation 3, with the id and the new name.
        pl.setId(id);
        pl.setName(newName);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(3);
        work.setPlaylist(pl);
        return executor.setExecutionHandler(work).asyncExecute("" + 3, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> updatePlaylistOrder(String id, int newOrder, TaskResultListener<PlaylistResult> listener) {
        Playlist pl = new Playlist();
        // Operation 6, with the id and the new order.
        pl.setId(id);
        pl.setOrder(newOrder);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(6);
        work.setPlaylist(pl);
        return executor.setExecutionHandler(work).asyncExecute("" + 6, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> pinPlaylist(String id, TaskResultListener<PlaylistResult> listener) {
        // Operation 7, with only the id.
        Playlist pl = new Playlist();
        pl.setId(id);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(7);
        work.setPlaylist(pl);
        return executor.setExecutionHandler(work).asyncExecute("" + 7, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> addProductToPlaylist(Playlist playlist, TaskResultListener<PlaylistResult> listener) {
        // Operation 4, with the caller's playlist as it is.
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(4);
        work.setPlaylist(playlist);
        return executor.setExecutionHandler(work).asyncExecute("" + 4, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> addProductToPlaylist(Playlist playlist, List<ProductV3> orignFullday, TaskResultListener<PlaylistResult> listener) {
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        // Operation 4 again, this time also given the original product list through setOriginList.
        PlaylistAccessWork work = new PlaylistAccessWork(4);
        work.setPlaylist(playlist);
        work.setOriginList(orignFullday);
        return executor.setExecutionHandler(work).asyncExecute("" + 4, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> deleteProductFromPlaylist(String playlistId, String productId, int fulldayOrder, TaskResultListener<PlaylistResult> listener) {
        // Operation 5: a playlist holding one product that carries only its id, and the product's
        // position passed through setIndex.
        Playlist pl = new Playlist();
        pl.setId(playlistId);
        ProductV3 product = new ProductV3();
        product.setProductId(productId);
        List<ProductV3> products = new ArrayList<>();
        products.add(product);
        pl.setList(products);
        LocalDataExecutor<PlaylistResult, PlaylistResult> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        PlaylistAccessWork work = new PlaylistAccessWork(5);
        work.setPlaylist(pl);
        work.setIndex(fulldayOrder);
        return executor.setExecutionHandler(work).asyncExecute("" + 5, this, listener);
    }

    public MusicPlayAlongTask<PlaylistResult> startChangingPlaylistStatus(String playlistId, TaskResultListener<PlaylistResult> listener) {
        // PlaylistStatusWork runs on the local data executor for one playlist id.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new PlaylistStatusWork(playlistId))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<MissionLog>> getReady2ReportMissionLog(TaskResultListener<List<MissionLog>> listener) {
        // GetUnreportMissionLogWork collects the logs not yet reported.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new GetUnreportMissionLogWork());
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    PackedData handleStartReportingMissionLog(List<MissionLog> logs, PackedData pdata) {
        PackedData result;
        // SendMissionLogsWork, given the logs that were sent, reads the reply into PackedMissions.
        try {
            SendMissionLogsWork rt = new SendMissionLogsWork(logs);
            PackedMissions missions = (PackedMissions) rt.onCalled(getContext(), pdata);
            pdata.setData(missions);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<PackedMissions>> startReportingMissionLog(List<MissionLog> logs) {
        Type aType = new TypeToken<PackedData<PackedMissions>>() {
        }.getType();

        // The logs become a JSON body posted with RestabilityAPI.JSON_TYPE; the same logs go on to
        // the handler.
        String json = new SendMissionLogsWork().getParams(logs, getContext());
        RequestBody postJson = RequestBody.create(RestabilityAPI.JSON_TYPE, json);
        Observable<PackedData<PackedMissions>> observable = appService.startReportingMissionLog(postJson)
                .compose(RxUtils.PostCacheTransformer(aType))
                .map(pdata -> {
                    return handleStartReportingMissionLog(logs, pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<Integer> persistGartetorTrace(Trace trace, TaskResultListener<Integer> listener) {
        // LogTraceWork stores the trace on the data worker.
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        builder.setWork(new LogTraceWork(trace));
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    PackedData handleUpdatePartOfUserProducts(PackedData pdata) {
        PackedData result;
        // UserProductsWork reads the changed products; on failure this returns null instead of an
        // error reply.
        try {
            UserProductsWork rt = new UserProductsWork();
            List<ProductV3> products = rt.onExecuted(getContext(), pdata);
            pdata.setData(products);
            result = pdata;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public Observable<PackedData<List<ProductV3>>> updatePartOfUserProducts() {
        Type aType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        final SharedPrefManager shPrefManager = SharedPrefManager.shared();
        HashMap<String, String> params = new HashMap<>();
        // The last app-open time limits the request: a positive mark is sent as Date, formatted by
        // GartetorUtils, while 0 sends no Date.
        long mark = shPrefManager.getLastAppOpenTimestamp();
        if (mark > 0) {
            String dateTime = GartetorUtils.dateConvertToDateTimeString(getContext(), mark);
            params.put("Date", dateTime);
        }

        Observable<PackedData<List<ProductV3>>> observable = appService.updatePartOfUserProducts(params)
                .compose(RxUtils.PostCacheTransformer(aType))
                .map(pdata -> {
                    return handleUpdatePartOfUserProducts(pdata);
                })
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
        return observable;
    }

    public MusicPlayAlongTask<List<ProductV3>> getUserSingles(TaskResultListener<List<ProductV3>> listener) {
        // GetUserProductsWork restricted to TYPE_SINGLE.
        LocalDataExecutor<List<ProductV3>, List<ProductV3>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetUserProductsWork wk = new GetUserProductsWork();
        wk.setProductType(ProductV3.TYPE_SINGLE);
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getUserPackages(TaskResultListener<List<ProductV3>> listener) {
        // GetUserProductsWork restricted to TYPE_PACKAGE.
        LocalDataExecutor<List<ProductV3>, List<ProductV3>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetUserProductsWork wk = new GetUserProductsWork();
        wk.setProductType(ProductV3.TYPE_PACKAGE);
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<String> asyncDoPlaylistSync(TaskResultListener<String> listener) {
        // PlaylistSyncWork runs on the local data executor; its String result goes to the
        // listener.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new PlaylistSyncWork())
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<Playlist>> getSimpleAllPlaylists(TaskResultListener<List<Playlist>> listener) {
        // GetAllPlaylistsWork with setSimplePlaylists(true).
        LocalDataExecutor<List<Playlist>, List<Playlist>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetAllPlaylistsWork work = new GetAllPlaylistsWork();
        work.setSimplePlaylists(true);
        return executor.setExecutionHandler(work).asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreSpecialPackage(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the store's special package, with product type "2" and category
        // "special_package".
        DataWorkerV3.Builder builder = new DataWorkerV3.Builder<>(getContext().getApplicationContext());
        GetStoreProductWork work = new GetStoreProductWork(storeId);
        work.setProductType("2");
        work.setCategoryId("special_package");
        builder.setWork(work);
        return TaskUtils.queueSingleTask(this, builder.build(), listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreSpecialPackage(String storeId, TaskResultListener<StoreProducts> listener) {
        // Server fetch through queueApiWork with R.string.api_store_special_package.
        return queueApiWork(R.string.api_store_special_package, new StoreSpecialPackageWork(storeId), listener);
    }

    public MusicPlayAlongTask<List<ProductCategory>> asyncFeatchProductCategories(String storeId, TaskResultListener<List<ProductCategory>> listener) {
        // Server fetch of the store's categories through queueApiWork.
        return queueApiWork(R.string.api_store_product_categories, new ProductCategoryWork(storeId), listener);
    }

    public MusicPlayAlongTask<List<RedeemHistory>> asyncFeatchRedeemHistory(TaskResultListener<List<RedeemHistory>> listener) {
        // Redeem history through queueApiWork with the current token.
        return queueApiWork(R.string.api_redeem_history, new RedeemHistoryWork(), listener);
    }

    /**
     * The sections of the V3 store (a store id of null is the selected store): asyncFeatch* fetch a
     * section into category_product, get* read it back from there.
     */
    private static final String STORE_HOT = "hot";
    /**
     * These strings and STORE_HOT above are the category ids that the section methods send and
     * then read back.
     */
    private static final String STORE_FREE = "free";
    private static final String STORE_RECENT = "recent";
    private static final String STORE_TEACHING_MATERIAL = "teaching_material";

    /**
     * Every section fetch funnels here: StoreCategoricalProductsWork with the category and product
     * type, on the api executor for R.string.api_store_categorical_products with the current
     * token.
     */
    private MusicPlayAlongTask<StoreProducts> asyncFeatchStoreProducts(BaseStoreProductsWork.StoreCategory category, String productType, TaskResultListener<StoreProducts> listener) {
        StoreCategoricalProductsWork work = new StoreCategoricalProductsWork(category);
        work.setProductType(productType);
        MiladorAPIExecutor<PackedData<StoreProducts>, StoreProducts, StoreProducts> executor =
                ExecutorUtils.apiExecutor(getContext().getApplicationContext(), R.string.api_store_categorical_products);
        return executor.setToken(SharedPrefManager.shared().getTokenId())
                .setExecutionHandler(work)
                .asyncExecute(this, listener);
    }

    /**
     * Builds a plain category from the store id and category id, with no test fields.
     */
    private MusicPlayAlongTask<StoreProducts> asyncFeatchStoreProducts(String storeId, String categoryId, String productType, TaskResultListener<StoreProducts> listener) {
        return asyncFeatchStoreProducts(new BaseStoreProductsWork.StoreCategoryBuilder(storeId).setProductCategoryId(categoryId).build(), productType, listener);
    }

    /**
     * Local read of one section: GetStoreProductWork with the same category id and product type
     * that the fetch used.
     */
    private MusicPlayAlongTask<List<ProductV3>> getStoreProducts(String storeId, String categoryId, String productType, TaskResultListener<List<ProductV3>> listener) {
        GetStoreProductWork work = new GetStoreProductWork(storeId);
        work.setCategoryId(categoryId);
        work.setProductType(productType);
        return queueDataWork(work, listener);
    }

    /**
     * Category for the store's default test singles at one level.
     */
    private BaseStoreProductsWork.StoreCategory defaultTestCategory(String storeId, String testLevelId) {
        // "test" asks for the store's own exam (an empty ExamID) at the given level
        return new BaseStoreProductsWork.StoreCategoryBuilder(storeId).setTestCategoryId("test").setTestLevelId(testLevelId).build();
    }

    /**
     * Each section has a pair of methods: asyncFeatch* fetches from the server, and get* reads
     * back locally with the same category and type.
     */
    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreHotSingles(String storeId, TaskResultListener<StoreProducts> listener) {
        return asyncFeatchStoreProducts(storeId, STORE_HOT, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreHotPackages(String storeId, TaskResultListener<StoreProducts> listener) {
        // Hot section, packages.
        return asyncFeatchStoreProducts(storeId, STORE_HOT, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreHotSingles(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the hot singles.
        return getStoreProducts(storeId, STORE_HOT, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreHotPackages(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the hot packages.
        return getStoreProducts(storeId, STORE_HOT, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreFreeSingles(String storeId, TaskResultListener<StoreProducts> listener) {
        // Free section, singles.
        return asyncFeatchStoreProducts(storeId, STORE_FREE, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreFreePackages(String storeId, TaskResultListener<StoreProducts> listener) {
        // Free section, packages.
        return asyncFeatchStoreProducts(storeId, STORE_FREE, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreFreeSingles(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the free singles.
        return getStoreProducts(storeId, STORE_FREE, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreFreePackages(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the free packages.
        return getStoreProducts(storeId, STORE_FREE, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreRecentSingles(String storeId, TaskResultListener<StoreProducts> listener) {
        // Recent section, singles.
        return asyncFeatchStoreProducts(storeId, STORE_RECENT, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreRecentPackages(String storeId, TaskResultListener<StoreProducts> listener) {
        // Recent section, packages.
        return asyncFeatchStoreProducts(storeId, STORE_RECENT, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreRecentSingles(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the recent singles.
        return getStoreProducts(storeId, STORE_RECENT, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreRecentPackages(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the recent packages.
        return getStoreProducts(storeId, STORE_RECENT, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreTeachingMaterial(String storeId, TaskResultListener<StoreProducts> listener) {
        // Teaching material is fetched as packages only.
        return asyncFeatchStoreProducts(storeId, STORE_TEACHING_MATERIAL, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreTeachingMaterial(String storeId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of the teaching material, packages.
        return getStoreProducts(storeId, STORE_TEACHING_MATERIAL, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchStoreDefaultTestSingles(String storeId, String testLevelId, TaskResultListener<StoreProducts> listener) {
        // Sends the full test category, with its test fields, built by defaultTestCategory.
        return asyncFeatchStoreProducts(defaultTestCategory(storeId, testLevelId), ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getStoreDefaultTestSingles(String storeId, String testLevelId, TaskResultListener<List<ProductV3>> listener) {
        // The local read uses the product category id that the builder produced for the same test
        // category, so fetch and read match.
        return getStoreProducts(storeId, defaultTestCategory(storeId, testLevelId).getProductCategoryId(), ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchCategorySingles(String storeId, String categoryId, TaskResultListener<StoreProducts> listener) {
        // Any category id the caller names, for singles.
        return asyncFeatchStoreProducts(storeId, categoryId, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<StoreProducts> asyncFeatchCategoryPackages(String storeId, String categoryId, TaskResultListener<StoreProducts> listener) {
        // Any category id the caller names, for packages.
        return asyncFeatchStoreProducts(storeId, categoryId, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getCategorySingles(String storeId, String categoryId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of a named category's singles.
        return getStoreProducts(storeId, categoryId, ProductV3.TYPE_SINGLE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getCategoryPackages(String storeId, String categoryId, TaskResultListener<List<ProductV3>> listener) {
        // Local read of a named category's packages.
        return getStoreProducts(storeId, categoryId, ProductV3.TYPE_PACKAGE, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> filterUserProductsFromLocal(String scope, String keyword, TaskResultListener<List<ProductV3>> listener) {
        // The scope goes in as the product type, and the keyword filters the member's local
        // products.
        LocalDataExecutor<List<ProductV3>, List<ProductV3>> executor = ExecutorUtils.dataExecutor(getContext().getApplicationContext());
        GetUserProductsWork wk = new GetUserProductsWork();
        wk.setProductType(scope);
        wk.setSearchKeyword(keyword);
        return executor.setExecutionHandler(wk)
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<PackedSpecial> getSpecialData(String routerId, TaskResultListener<PackedSpecial> listener) {
        // GetSpecialAllWork reads the specials for a router id locally; unlike getSpecialData2,
        // the result is not cached here.
        return ExecutorUtils.dataExecutor(getContext())
                .setExecutionHandler(new GetSpecialAllWork(routerId))
                .asyncExecute(this, listener);
    }

    public Observable<PackedData<List<CreditHistory>>> asyncFetchCreditHistory() {
        Type pType = new TypeToken<PackedData<CreditHistory>>() {
        }.getType();
        // Credit history comes back as decoded, with no handle step.
        return appService.asyncFeatchCreditHistory()
                .compose(RxUtils.PostCacheTransformer(pType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }


    public MusicPlayAlongTask<List<ProductV3>> getProducts2(String[] ids, TaskResultListener<List<ProductV3>> listener) {
        // GetProductsWork2 with the given ids; getProducts below uses GetProductsWork.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetProductsWork2(ids))
                .asyncExecute(this, listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getCourses(List<Book> books, TaskResultListener<List<ProductV3>> listener) {
        // GetMyCoursesLocalStatusWork matches the books against local state and returns them as
        // products.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetMyCoursesLocalStatusWork(books))
                .asyncExecute(this, listener);
    }

    PackedData handleAsyncFetchProduct(final String productId, final PackedData params) {
        // Saves the server's product to the local product table before reading the detail, so the
        // detail is stored even if a later step fails.
        try {
            ProductV3 originProduct = null;
            GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(getContext());
            RuntimeExceptionDao<ProductEntity, String> mDao = helper.getProductEntityDao();
            String userId = SharedPrefManager.shared(GartetorApplication.getApp()).getUserId();
            Gson mGson = new Gson();
            // The cast expects the decoded ProductV3; a reply with no data fails here and lands in
            // the catch as an error reply.
            ProductV3 product = (ProductV3) params.getData();
            ProductEntity model = new ProductEntity();
            // The row is stamped with the current time in milliseconds as a string; createOrUpdate
            // below overwrites an existing row for the product.
            model.setCreateTime("" + System.currentTimeMillis());
            model.setProductId(product.getProductId());
            model.setProductType(product.getProductType());
            model.setUserId(userId);
            String productStr = mGson.toJson(product, new TypeToken<ProductV3>() {
            }.getType());
            model.setDetail(productStr);
            mDao.createOrUpdate(model);

            // ProductDetail2Work reads the reply into its own ProductV3.
            originProduct = new ProductDetail2Work().onExecuted(getContext(), params);
            DownloadingProductTable downloadingProduct = helper.getDownloadingProductDao().queryForId(productId);
            // Only a product with a downloading row replaces the data, after copying its progress;
            // otherwise the decoded product stays.
            if (downloadingProduct != null && originProduct != null) {
                originProduct.setProgress(downloadingProduct.getProgress());
                // A product still marked as downloading is shown as paused, since this detail
                // fetch does not resume the transfer.
                if (originProduct.getStatus() == ProductV3.PRODUCT_STATUS_DOWNLOADING) {
                    originProduct.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE);
                }
                params.setData(originProduct);
            }
            return params;
        } catch (Exception e) {
            // Unlike the other handlers, the exception is not printed; it only travels in the
            // result_sql_error_code reply.
            return new PackedData("result_sql_error_code", e);
        }
    }

    public Observable<PackedData<ProductV3>> asyncFetchProduct(final String productId) {
        Type productType = new TypeToken<PackedData<ProductV3>>() {
        }.getType();
        HashMap<String, String> params = new HashMap<>();
        params.put("ProductID", productId);
        // Fetches one product's detail by ProductID; each reply goes through
        // handleAsyncFetchProduct.
        return appService.getProductDetail(params)
                .compose(RxUtils.PostCacheTransformer(productType))
                .map(param -> handleAsyncFetchProduct(productId, param))
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
    }

    public ProductV3 syncFetchProduct(String productId) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("ProductID", productId);
        // execute() runs the request on the calling thread and throws IOException on network
        // failure, so this must not run on the main thread.
        Response<PackedData<ProductV3>> response = appService.syncGetProductDetail(params).execute();
        // Returns null when the HTTP call or the API status fails, so null covers both.
        if (response.isSuccessful() && response.body().isSuccessful()) {
            return response.body().getData();
        } else {
            return null;
        }
    }


    public Observable<PackedData<List<ProductV3>>> asyncFetchItemDownloadList(List<String> productIds) {
        Type pType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        HashMap<String, List<String>> productIdMap = new HashMap<>();
        productIdMap.put("ProductIDs", productIds);
        // Returns the service observable bare: no post-cache or thread transformer is applied, so
        // the subscriber picks the threads.
        return appService.asyncFetchItemDownloadList(productIdMap);
    }

    /**
     * 通过ProductV3 来获取List<ProductV3> 供下载使用
     */
    public List<ProductV3> syncFetchItemDownloadList(ProductV3 product) throws Exception {

        List<String> productIds = new ArrayList<>();
        try {
            // Ids come from the comma-separated single ids, e.g. "a,b" gives ["a", "b"];
            // Arrays.asList gives a fixed-size list.
            String[] strs = product.getSingleIds().split(",");
            productIds = Arrays.asList(strs);
        } catch (Exception e) {
            // If reading the string throws, productIds is still the empty ArrayList, so the
            // singles' ids can be added to it.
            for (ProductV3 proSingle : product.getSingles()) {
                productIds.add(proSingle.getProductId());
            }
        }

        HashMap<String, List<String>> productIdMap = new HashMap<>();
        productIdMap.put("ProductIDs", productIds);
        // A synchronous call on the calling thread, like syncFetchProduct.
        Response<PackedData<List<ProductV3>>> response = appService.syncFetchItemDownloadList(productIdMap).execute();
        // Three outcomes: data on full success, one exception message when the API status fails,
        // another when the HTTP call itself fails.
        if (response.isSuccessful() && response.body().isSuccessful()) {
            return response.body().getData();
        } else if (response.isSuccessful() && !response.body().isSuccessful()) {
            throw new Exception("token 失效");
        } else {
            throw new Exception("http 请求失败");
        }
    }

    public List<ProductV3> syncFetchItemDownloadList(List<String> productIds) throws Exception {

        HashMap<String, List<String>> productIdMap = new HashMap<>();
        productIdMap.put("ProductIDs", productIds);
        // Same request and outcomes as the ProductV3 overload, with the ids given directly.
        Response<PackedData<List<ProductV3>>> response = appService.syncFetchItemDownloadList(productIdMap).execute();
        if (response.isSuccessful() && response.body().isSuccessful()) {
            return response.body().getData();
        } else if (response.isSuccessful() && !response.body().isSuccessful()) {
            throw new Exception("token 失效");
        } else {
            throw new Exception("http 请求失败");
        }
    }

    /**
     * 获取最新的下载链接
     */
    public ProductV3 syncFetchItemDownload(String singleId) throws IOException {

        HashMap<String, List<String>> productIdMap = new HashMap<>();
        // A one-id list, so the reply holds at most the one product asked for.
        productIdMap.put("ProductIDs", Collections.singletonList(singleId));
        Response<PackedData<List<ProductV3>>> response = appService.syncFetchItemDownloadList(productIdMap).execute();
        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
            List<ProductV3> data = response.body().getData();
            // Returns the first product, or null for an empty list, a failed call or a missing
            // body.
            if (data != null && data.size() > 0) {
                return response.body().getData().get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public MusicPlayAlongTask<List<ProductV3>> getProduct(String productId, TaskResultListener<List<ProductV3>> asyncID) {
        // Wraps the single id in an array and uses getProducts.
        String[] ids = new String[1];
        ids[0] = productId;
        return getProducts(ids, asyncID);
    }

    public MusicPlayAlongTask<List<ProductV3>> getProducts(String[] ids, TaskResultListener<List<ProductV3>> listener) {
        // GetProductsWork reads the products with the given ids locally.
        return ExecutorUtils.dataExecutor(getContext().getApplicationContext())
                .setExecutionHandler(new GetProductsWork(ids))
                .asyncExecute(this, listener);
    }

    public Observable<PackedData<List<OwnProduct>>> getMyOwnProducts(String date) {
        Type productType = new TypeToken<PackedData<List<OwnProduct>>>() {
        }.getType();
        Observable<PackedData<List<OwnProduct>>> observable = null;
        // A non-null date filters the request through Date; null calls the endpoint with no
        // parameters.
        if (date != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Date", date);
            observable = appService.getMyOwnProducts(params);
        } else {
            observable = appService.getMyOwnProducts();
        }
        // The map writes every owned product into two local tables before the reply goes on.
        return observable.compose(RxUtils.<List<OwnProduct>>PostCacheTransformer(productType)).map(new Func1<PackedData<List<OwnProduct>>, PackedData<List<OwnProduct>>>() {
            @Override
            public PackedData<List<OwnProduct>> call(final PackedData<List<OwnProduct>> listPackedData) {
                GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(getContext());
                String userId = SharedPrefManager.shared(GartetorApplication.getApp()).getUserId();
                Gson mGson = new Gson();
                final RuntimeExceptionDao<UserProductEntity, String> mUserDao = helper.getUserProductEntityDao();
                // callBatchTasks runs the loop as one ORMLite batch, so the rows are written
                // together.
                mUserDao.callBatchTasks(new Callable<UserProductEntity>() {
                    @Override
                    public UserProductEntity call() throws Exception {
                        List<OwnProduct> products = listPackedData.getData();
                        for (OwnProduct product : products) {
                            UserProductEntity model = new UserProductEntity();
                            model.setBuyDate(product.getBuyDate());
                            // Each row carries the signed-in user id, the purchase date and the
                            // product's JSON as detail.
                            model.setUserId(userId);
                            model.setCreateTime("" + System.currentTimeMillis());
                            model.setProductId(product.getProductID());
                            model.setProductType(product.getProductType());
                            String productStr = mGson.toJson(product, new TypeToken<OwnProduct>() {
                            }.getType());
                            model.setDetail(productStr);
                            mUserDao.createOrUpdate(model);

                        }
                        return null;
                    }
                });

                // The same products are also stored in the product table, with the same JSON.
                final RuntimeExceptionDao<ProductEntity, String> mDao = helper.getProductEntityDao();
                mDao.callBatchTasks(new Callable<ProductEntity>() {
                    @Override
                    public ProductEntity call() throws Exception {
                        List<OwnProduct> products = listPackedData.getData();
                        for (OwnProduct product : products) {
                            ProductEntity model = new ProductEntity();
                            model.setCreateTime("" + System.currentTimeMillis());
                            model.setProductId(product.getProductID());
                            model.setProductType(product.getProductType());
                            model.setUserId(userId);
                            String productStr = mGson.toJson(product, new TypeToken<OwnProduct>() {
                            }.getType());
                            model.setDetail(productStr);
                            mDao.createOrUpdate(model);
                        }
                        return null;
                    }
                });
                return listPackedData;
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }


    public Observable<PackedData<PlaylistJson>> getMyPlaylist() {
        Type productType = new TypeToken<PackedData<PlaylistJson>>() {
        }.getType();
        // Unlike the other calls, subscription and delivery both stay on Schedulers.io, so the
        // subscriber must not touch views directly.
        return appService.getMyPlaylist().compose(RxUtils.<PlaylistJson>PostCacheTransformer(productType)).observeOn(Schedulers.io()).subscribeOn(Schedulers.io());
    }

    public Observable<PackedData> updatePlaylist(String json) {
        HashMap<String, String> params = new HashMap<>();
        // The JSON goes under the key JosnList, spelled as the service expects it here; no
        // post-cache transformer is applied.
        params.put("JosnList", json);
        return appService.updateProductList(params).compose(RxUtils.<PackedData>switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData> deleteAccount(String memberNo) {
        HashMap<String, String> params = new HashMap<>();
        // MemberNo names the account; the reply is passed on without a post-cache step.
        params.put("MemberNo", memberNo);
        return appService.deleteAccount(params).compose(RxUtils.<PackedData>switchIOAndMainThreadTransformer());
    }

    public Observable<PackedData<List<ProductV3>>> asyncFetchMyProduct(final List<String> ids) {
        Type productType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        // ProductIDs carries the requested ids, which the offline branch reuses to read cached
        // rows.
        final HashMap<String, List<String>> params = new HashMap<>();
        params.put("ProductIDs", ids);
        return appService.getMyProduct(params).compose(RxUtils.<List<ProductV3>>PostCacheTransformer(productType)).map(new Func1<PackedData<List<ProductV3>>, PackedData<List<ProductV3>>>() {
            @Override
            public PackedData<List<ProductV3>> call(PackedData<List<ProductV3>> listData) {
                GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(getContext());
                final RuntimeExceptionDao<ProductEntity, String> mDao = helper.getProductEntityDao();
                String userId = SharedPrefManager.shared(GartetorApplication.getApp()).getUserId();
                final Gson mGson = new Gson();
                final Type type = new TypeToken<ProductV3>() {
                }.getType();
                try {
                    // Online with a reply: every product is written to the product table, stamped
                    // with the time and the user id.
                    if (listData != null && AppUtils.isNetworkAvailable(getContext())) {
                        final PackedData<List<ProductV3>> packedData = listData;
                        mDao.callBatchTasks(new Callable<ProductEntity>() {
                            @Override
                            public ProductEntity call() throws Exception {
                                List<ProductV3> products = packedData.getData();
                                for (ProductV3 product : products) {
                                    ProductEntity model = new ProductEntity();
                                    model.setCreateTime("" + System.currentTimeMillis());
                                    model.setProductId(product.getProductId());
                                    model.setProductType(product.getProductType());
                                    model.setUserId(userId);
                                    String productStr = mGson.toJson(product, type);
                                    model.setDetail(productStr);
                                    mDao.createOrUpdate(model);
                                }
                                return null;
                            }
                        });
                    } else {
                        // Offline with no cache, the result is rebuilt from local rows as a
                        // success reply.
                        if (listData.getStatus().equals("result_no_network_no_cache_error_code")) {
                            PackedData<List<ProductV3>> packedData2 = new PackedData<>();
                            packedData2.setStatus(PackedData.RESULT_SUCCESS_CODE);
                            List<ProductV3> products = mDao.callBatchTasks(new Callable<List<ProductV3>>() {
                                @Override
                                public List<ProductV3> call() throws Exception {
                                    List<ProductV3> list = new ArrayList<ProductV3>();
                                    // Ids with no local row are skipped, so the list keeps the
                                    // request order of those found.
                                    for (String id : ids) {
                                        ProductEntity model2 = mDao.queryForId(id);
                                        if (model2 != null) {
                                            String json = model2.getDetail();
                                            ProductV3 productV3 = mGson.fromJson(json, type);
                                            list.add(productV3);
                                        }
                                    }
                                    return list;
                                }
                            });
                            packedData2.setData(products);
                            listData = packedData2;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a database error, turns into the
                    // result_sql_error_code reply.
                    listData = new PackedData("result_sql_error_code", e);
                }
                return listData;
            }
        }).compose(RxUtils.switchIOAndMainThreadTransformer());
    }


    /**
     * 检测 三方账号是否注册
     */
    PackedData handleCheckSocialMedia(PackedData user) {
        // Only a successful reply for an existing account is processed further; others pass
        // through unchanged.
        if (user.isSuccessful()) {
            CheckSocialMediaEntity result = (CheckSocialMediaEntity) user.getData();
            if (result.isExists()) {
                // The member info is wrapped in a fresh success reply, so SignInWork reads it as
                // it reads a normal sign-in reply.
                PackedData<GartetorUser> userData = new PackedData<>();
                userData.setStatus(PackedData.RESULT_SUCCESS_CODE);
                userData.setData(result.getMemberInfo());
                try {
                    SignInWork work = new SignInWork();
                    GartetorUser userV3 = work.onExecuted(getContext(), userData);
                    result.setMemberInfo(userV3);
                    user.setData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return user;
    }

    public Observable<PackedData<CheckSocialMediaEntity>> checkSocialMedia(CheckSocialMediaReqEntity req) {
        Type userType = new TypeToken<PackedData<CheckSocialMediaEntity>>() {
        }.getType();
        // The request entity is posted as it is; each reply goes through handleCheckSocialMedia.
        return appService.checkSocialMedia(req)
                .compose(RxUtils.PostCacheTransformer(userType))
                .map(user -> handleCheckSocialMedia(user))
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 通过微信三方登录接口
     */
    PackedData handleSignInByWeChatCode(PackedData user) {
        // Same flow as handleCheckSocialMedia, for the WeChat code reply and its isIsExists flag.
        if (user.isSuccessful()) {
            WechatSignInEntity result = (WechatSignInEntity) user.getData();
            if (result.isIsExists()) {
                PackedData<GartetorUser> userData = new PackedData<>();
                userData.setStatus(PackedData.RESULT_SUCCESS_CODE);
                userData.setData(result.getMemberInfo());
                try {
                    SignInWork work = new SignInWork();
                    GartetorUser userV3 = work.onExecuted(getContext(), userData);
                    result.setMemberInfo(userV3);
                    user.setData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return user;
    }

    public Observable<PackedData<WechatSignInEntity>> signInByWeChatCode(String authCode) {
        Type userType = new TypeToken<PackedData<WechatSignInEntity>>() {
        }.getType();
        Map<String, String> params = new HashMap<>();
        // The code goes with the device id and name, as in the other sign-in requests.
        params.put("Code", authCode);
        params.put("DeviceID", GartetorUtils.getDeviceID(getContext()));
        params.put("DeviceName", AppUtils.getDeviceName());
        return appService.signInByWeChatCode(params)
                .compose(RxUtils.PostCacheTransformer(userType))
                .map(user -> handleSignInByWeChatCode(user))
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 用户忘记密码，短信发送
     */
    public Observable<PackedData<String>> sendForgotPwdVertifyCode(String phoneNum) {
        Type userType = new TypeToken<PackedData<String>>() {
        }.getType();
        Map<String, String> params = new HashMap<>();
        // The phone number goes under Account; the reply is passed on as decoded.
        params.put("Account", phoneNum);

        return appService.sendForgotPwdVertifyCode(params)
                .compose(RxUtils.PostCacheTransformer(userType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 验证验证码
     */
    public Observable<PackedData<AuthCodeEntity>> checkForgotPwdVertifyCode(String phoneNum, String code) {
        Type userType = new TypeToken<PackedData<AuthCodeEntity>>() {
        }.getType();
        Map<String, String> params = new HashMap<>();
        // Account and VerifyCode; the AuthCodeEntity comes back as decoded.
        params.put("Account", phoneNum);
        params.put("VerifyCode", code);

        return appService.checkForgotPwdVertifyCode(params)
                .compose(RxUtils.PostCacheTransformer(userType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 重置密码
     */
    PackedData handleResetPwd(PackedData user) {
        PackedData result;
        try {
            // The reset reply is read by SignInWork, like a sign-in, so the returned user is
            // processed the same way.
            SignInWork work = new SignInWork();
            GartetorUser userV3 = work.onExecuted(getContext(), user);
            user.setData(userV3);
            result = user;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new PackedData("result_sql_error_code", ex);
        }
        return result;
    }

    public Observable<PackedData<GartetorUser>> resetPwd(String code, String newPwd) {
        Type UserType = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        Map<String, String> params = new HashMap<>();
        // The code goes with the new password and the device id and name.
        params.put("Code", code);
        params.put("NewPassword", newPwd);
        params.put("DeviceID", GartetorUtils.getDeviceID(getContext()));
        params.put("DeviceName", AppUtils.getDeviceName());
        return appService.resetPwd(params)
                .compose(RxUtils.PostCacheTransformer(UserType))
                .map(user -> handleResetPwd(user))
                .compose((Observable.Transformer) RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 获取用户三方绑定列表
     */

    public Observable<PackedData<BindListEntity>> getBindList() {
        Type UserType = new TypeToken<PackedData<BindListEntity>>() {
        }.getType();
        // Bind list comes back as decoded, with no handle step.
        return appService.getBindList()
                .compose(RxUtils.PostCacheTransformer(UserType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }
    /**
     * 用户三方绑定
     */

    public Observable<PackedData<BindListEntity>> bindingAccount(BindAcountReqEntity entity) {
        Type UserType = new TypeToken<PackedData<BindListEntity>>() {
        }.getType();
        // The request entity is posted as it is; the updated bind list comes back.
        return appService.bindingAccount(entity)
                .compose(RxUtils.PostCacheTransformer(UserType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }

    /**
     * 解除用户三方绑定
     */
    public Observable<PackedData<BindListEntity>> unBindingAccount(String bindType) {
        Type UserType = new TypeToken<PackedData<BindListEntity>>() {
        }.getType();
        Map<String, String> params = new HashMap<>();
        // Only BindType is sent; the remaining bind list comes back.
        params.put("BindType", bindType);
        return appService.unBindingAccount(params)
                .compose(RxUtils.PostCacheTransformer(UserType))
                .compose(RxUtils.switchIOAndMainThreadTransformer());
    }
}
