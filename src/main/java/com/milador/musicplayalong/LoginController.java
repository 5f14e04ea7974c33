/*
 * Runs the whole sign-in flow inside a host Activity. It swaps login pages into one container,
 * reacts to their callbacks, calls the backend API wrappers and the Facebook, Weibo and Tencent
 * SDKs, and hands the filled UserProfile to the listener. Control starts at the chooser page and
 * goes through startLoginPageByType to one of several branches: email sign-in, registration,
 * forgot password or a social login. Every branch that succeeds ends in loginComplete, which syncs
 * the profile before reporting. Fragment callbacks are re-posted through the shared Handler, and
 * every async result checks mStopped first. The host must call stop() when it goes away, and must
 * forward onActivityResult so the SDK logins can finish.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.musicplayalong.api.CheckForgotPwdVerifyCode;
import com.milador.musicplayalong.api.CheckVerifyCode;
import com.milador.musicplayalong.api.ResetPwd;
import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.SendForgotPwdVerifyMail;
import com.milador.musicplayalong.api.SendVerifyMail;
import com.milador.musicplayalong.api.SignIn;
import com.milador.musicplayalong.api.SignInByWebToken;
import com.milador.musicplayalong.api.SignUp;
import com.milador.musicplayalong.api.SocialMediaSignInByID;
import com.milador.musicplayalong.api.WeiboEmail;
import com.milador.musicplayalong.api.WeiboUsersShow;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.login.CheckVerifyCodeFragment;
import com.milador.musicplayalong.login.EmailLoginFragment;
import com.milador.musicplayalong.login.LoginFragment;
import com.milador.musicplayalong.login.NormalLoginFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns no views of its own and works entirely through the Context it is given. That Context must
 * be an Activity, because the constructor and several login paths cast it to Activity to reach the
 * fragment manager, the intent, the views and the SDK login screens.
 */
public class LoginController
{
    private static final String TAG = "LoginController";
	private static final boolean DEBUG = true;

	/**
	 * Fragment manager of the host Activity. Every page change is a replace into mContainerId, so
	 * only one login page is shown at a time.
	 */
	private FragmentManager mFM;
	private Context mContext;
	private int mContainerId;
	/**
	 * Bound to the Looper of the thread that constructs the controller, so construction has to
	 * happen on a thread with a Looper, normally the main thread. stop() clears everything queued
	 * on it.
	 */
	private Handler mHandler;
    /**
     * Shared progress dialog. startLoginPageByType opens it, the Weibo callbacks dismiss it, and
     * loginComplete passes it back to Utils.showProgressDialog to reuse.
     */
    private ProgressDialog mProgressDialog;
	/**
	 * Filled in step by step during the flow. The email is stored here before the verify-code
	 * pages open, because those pages read it back at the time the user taps.
	 */
	private UserProfile mUserProfile;
    /**
     * Set only by stop() and never cleared. Every async callback returns early once it is true, so
     * results that arrive after stop() change nothing.
     */
    private boolean mStopped;
    private onLoginCompletedListener mListener;
    private TitleBarView mTitleBar;
    /**
     * The three Weibo values build the AuthInfo for SSO and are also passed to the WeiboEmail and
     * WeiboUsersShow requests.
     */
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";      // 应用的APP_KEY
    public static final String WEIBO_REDIRECT_URL = "http://www.app.example/WeiboIOS.aspx";     // 应用的回调页
    public static final String WEIBO_SCOPE = "email";       // 应用申请的高级权限

    /**
     * The three SDK objects are created only when their login path runs. onActivityResult forwards
     * results only to the ones that are non-null.
     */
    private SsoHandler mSsoHandler;
    private CallbackManager mCallbackManager;
    private Tencent mTencent;

    /**
     * The host layout must contain R.id.title_bar as a TitleBarView, because the found view is
     * used at once without a null check. Its custom button is turned off for as long as the login
     * pages are showing.
     */
    public LoginController(Context context, int containerId, UserProfile profile, onLoginCompletedListener listener)
	{
		mContext = context;
		mContainerId = containerId;
		mUserProfile = profile;
        mListener = listener;
		mFM = ((Activity)mContext).getFragmentManager();
		mHandler = new Handler();
        mTitleBar = (TitleBarView)((Activity)mContext).findViewById(R.id.title_bar);
		mTitleBar.enableCustomButton(false,null);
    }

	/**
	 * Shows the chooser page first, then posts the deep-link check so that it runs on a later pass
	 * of the main loop, after the chooser transaction has been queued. A link page opened by the
	 * check therefore replaces the chooser and is not covered by it.
	 */
	public void start() {
		startLoginPage();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = ((Activity)mContext).getIntent();
                Uri data = intent.getData();
                // The intent data is cleared before it is handled, so a later start() with the
                // same Intent cannot sign in with the same token a second time.
                if (data != null && data.getScheme().equals("gartetor")) {
                    ((Activity)mContext).getIntent().setData(null);
                    startPageByUrlScheme(data);
                }
            }
        });
	}

    /**
     * Handles only the host "member" with a first path segment of "registverify". The second path
     * segment is used as the web token. Any other host or first segment is ignored, and the user
     * simply stays on the chooser.
     */
    private void startPageByUrlScheme(Uri data) {
        String host = data.getHost();
        if (host.equals("member")) {
            List<String> pathSegments = data.getPathSegments();
            if (pathSegments.get(0).equals("registverify")) {
                String token = pathSegments.get(1);
                signInByWebToken(token);
            }
        }
    }

    /**
     * Signs in with a token that came from a link instead of a password. On result 0 the email
     * comes from the returned MemberInfo, because this path never asked the user for one. Any
     * other result only shows the API alert.
     */
    private void signInByWebToken(final String token) {
        final ProgressDialog progress = Utils.showProgressDialog(mContext, null, null);
        final SignInByWebToken api = new SignInByWebToken(mContext, token);
        api.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                // Dismissing before the mStopped check closes the dialog even when the controller
                // has already been stopped. The same order is used in every API callback below.
                progress.dismiss();
                if (mStopped) {
                    return;
                }
                if (result == 0) {
                    MemberInfo memberInfo = api.getMemberInfo();
                    mUserProfile.setEmail(memberInfo.getEmail());
                    mUserProfile.setMemberInfo(memberInfo);
                    loginComplete();
                } else {
                    Utils.showAPIAlertDialog(mContext, result);
                }
            }
        });
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
    }

	/**
	 * The chooser is added without a back-stack entry, so it is the root page that the later pages
	 * are stacked on. commitAllowingStateLoss lets the change go through even after the Activity
	 * has saved its state. The chosen login type is posted on to startLoginPageByType.
	 */
	private void startLoginPage() {
                LoginFragment loginFragment = LoginFragment.newInstance(new LoginFragment.OnLoginListener() {
                    @Override
                    public void onLoginResult(final int type) {
                        mHandler.post(new Runnable()
                        {
                            public void run() { startLoginPageByType(type); }
                        });
                    }
                });
                FragmentTransaction ft = mFM.beginTransaction();
                ft.replace(mContainerId, loginFragment).commitAllowingStateLoss();
	}

    /**
     * Adds the email sign-in page to the back stack under the simple class name of
     * NormalLoginFragment. resetPwd later pops back to that name. Both the sign-in and
     * forgot-password callbacks are posted, so they run after the fragment's own handler has
     * returned.
     */
    private void startNormalLoginPage()
	{
		NormalLoginFragment normalLoginFragment = NormalLoginFragment.newInstance(
            new NormalLoginFragment.OnNormalLoginListener() {
                public void onNormalLoginResult(final String email, final String password) {
                    mHandler.post(new Runnable()
                    {
                        public void run() { signInByEmail(email, password); }
                    });
                }

                @Override
                public void onForgotPassword() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startForgotPasswordPage();
                        }
                    });

                }
            });
		mFM.beginTransaction()
            .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
			.replace(mContainerId, normalLoginFragment)
			.addToBackStack(NormalLoginFragment.class.getSimpleName())
			.commitAllowingStateLoss();
	}

	/**
	 * Only ACTION_SEND_VERIFY_MAIL is acted on, and any other action value does nothing. The mail
	 * is sent with reSend set to false, so a success moves on to the verify-code page in reset
	 * mode.
	 */
	private void startForgotPasswordPage() {
		ForgotPasswordFragment fragment = ForgotPasswordFragment.newInstance(
            new ForgotPasswordFragment.OnActionListener() {
			public void onAction(int action, final String email) {
                switch (action) {
                    case ForgotPasswordFragment.ACTION_SEND_VERIFY_MAIL:
                        mHandler.post(new Runnable()
                        {
                            public void run() { sendForgotPwdVerifyMail(email, false); }
                        });
                        break;
                }
            }
		});
		mFM.beginTransaction()
            .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
			.replace(mContainerId, fragment)
            .addToBackStack(null)
			.commitAllowingStateLoss();
	}

	/**
	 * Handles the result codes in this order. 0 stores the email and member info and finishes the
	 * login. 1023 leads to the verify-code page. 1038 offers a Facebook login and 1039 offers a
	 * Weibo login, each with an analytics event. Every other code shows the generic API alert.
	 */
	private void signInByEmail(final String email, String pwd)
	{
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
		progress.setContentView(R.layout.progressbar);
        // Clearing FLAG_DIM_BEHIND shows the spinner layout without darkening the page behind it.
        // Every ProgressDialog built in this class repeats these three steps.
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		final SignIn api = new SignIn(mContext, email, pwd, "1");
		api.request(new ResponseListener()
		{
			@Override
			public void onResult(int result)
			{
				progress.dismiss();
                if (mStopped)
                {
                    return;
                }
				if(result == 0)
                {
					mUserProfile.setEmail(email);
					mUserProfile.setMemberInfo(api.getMemberInfo());
					loginComplete();
                }
                else if (result == 1023)
                {
                    // The email is stored before the dialog appears, because the verify-code page
                    // reads it from mUserProfile when the user submits or resends a code.
                    mUserProfile.setEmail(email);
					Utils.showAlertDialog(mContext, result, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops the email sign-in page off the stack, then opens the
                            // verify-code page 500 ms later in non-reset mode. stop() removes this
                            // delayed runnable if it has not run yet.
                            mFM.popBackStackImmediate();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startCheckVerifyCodePage(false);
                                }
                            }, 500);
                        }
                    }, null);
                }
				else if(result == 1038)
				{
                    AnalyticManager am = AnalyticManager.shared();
                    if (am != null)
                    {
                        am.sendEventWithGA("Social Login", "error", "facebook");
                    }
					new AlertDialog.Builder(mContext)
					.setMessage(APIErrCodeList.getError(String.valueOf(result)))
					.setNegativeButton(android.R.string.no, null)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
							loginFacebook();
			            }
			        }).show();
				} else if(result == 1039)
				{
                    AnalyticManager am = AnalyticManager.shared();
                    if (am != null)
                    {
                        am.sendEventWithGA("Social Login", "error", "weibo");
                    }

					new AlertDialog.Builder(mContext)
					.setMessage(APIErrCodeList.getError(String.valueOf(result)))
					.setNegativeButton(android.R.string.no, null)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
							loginWeibo();
			            }
			        }).show();
				} else
                 {
                     Utils.showAPIAlertDialog(mContext, result);
                 }
			}
		});

	}

    /**
     * Creates a new Tencent instance on every attempt and asks for the get_user_info scope. The
     * login result is first written into the instance as token, expiry and openid, then a UserInfo
     * request fetches the nickname, and finally signInSocialMedia is called with the openid as the
     * user id. Errors and cancels are only logged, so the user stays on the chooser.
     */
    private void startTencentLogin() {
        mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", mContext.getApplicationContext());
        if (mTencent != null) {
            mTencent.login((Activity)mContext, "get_user_info", new IUiListener() {
                @Override
                public void onComplete(Object obj) {
                    Log.i(TAG, "IUiListener onComplete....");
                    JSONObject jobj = (JSONObject) obj;
                    try {
                        String token = jobj.getString("access_token");
                        String expires = jobj.getString("expires_in");
                        String openId = jobj.getString("openid");
                        // The token, expiry and openid are written into the instance only when all
                        // three are non-empty. If any one is empty, none of them is stored.
                        if (!TextUtils.isEmpty(token) &&
                                !TextUtils.isEmpty(expires) &&
                                !TextUtils.isEmpty(openId)) {
                            mTencent.setAccessToken(token, expires);
                            mTencent.setOpenId(openId);
                        }
                    } catch (Exception e) {
                    }

                    // Runs whether or not the token parsing above succeeded, and uses whatever QQ
                    // token the instance holds at that point.
                    UserInfo userInfo = new UserInfo(mContext.getApplicationContext(), mTencent.getQQToken());
                    userInfo.getUserInfo(new IUiListener() {
                        @Override
                        public void onComplete(Object obj) {
                            Log.i(TAG, "IUiListener getUserInfo onComplete o = " + obj);
                            JSONObject jobj = (JSONObject) obj;
                            // Starts as an empty string, so a response with no nickname still goes
                            // on to sign-in with an empty name instead of failing.
                            String nickname = "";
                            try {
                                nickname = jobj.getString("nickname");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // This path never receives an email, so the backend gets null for it.
                            // signInSocialMedia later stores that null into the profile.
                            String email = null;
                            String id = mTencent.getOpenId();
                            String type = MemberInfo.LOGIN_TYPE_TENCENT;
                            signInSocialMedia(nickname, email, id, type);
                        }

                        @Override
                        public void onError(UiError uiError) {
                            Log.i(TAG, "IUiListener getUserInfo onError.... uiError:" + uiError);
                        }

                        @Override
                        public void onCancel() {
                            Log.i(TAG,"IUiListener getUserInfo onCancel.... ");
                        }
                    });
                }

                @Override
                public void onError(UiError uiError) {
                    Log.i(TAG, "IUiListener onError.... uiError:" + uiError);
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "IUiListener onCancel.... ");
                }
            });
        }
    }

	/**
	 * Initializes the SDK and stores a new CallbackManager so that onActivityResult can forward to
	 * it. The callback is registered before logInWithReadPermissions starts the login screen, so
	 * the result always finds it. Only the "email" read permission is requested.
	 */
	private void loginFacebook()
	{
        AnalyticManager am = AnalyticManager.shared();
        if (am != null)
        {
            am.sendEventWithGA("Social Login", "click", "facebook");
        }

    	FacebookSdk.sdkInitialize(mContext.getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess( LoginResult loginResult )
			{
                if (mStopped)
                {
                    return;
                }
				Log.i(TAG, "Facebook callback manager: onSuccess:" + loginResult);
				// On success, a Graph "me" request fetches the user's id, name and email, and the
				// request runs asynchronously.
				GraphRequest request = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted( JSONObject object, GraphResponse response )
						{
                            Log.i(TAG, "GraphRequest onCompleted response: " + response.toString());
							Log.v("LoginActivity", response.toString());
							String name = null;
							String email = null;
							String id = null;
							String type = MemberInfo.LOGIN_TYPE_FACEBOOK;
							// The three fields are read in order inside one try block, so a
							// missing field leaves it and every field after it null. For example,
							// a response with id and name but no email gives id and name and a
							// null email, and signInSocialMedia is still called.
							try
							{
								id = object.getString("id");
								name = object.getString("name");
								email = object.getString("email");
							}
							catch( JSONException e )
							{
								e.printStackTrace();
							}
							signInSocialMedia(name, email, id, type);
						}	//public void onCompleted( JSONObject object, GraphResponse response )
					});
				request.executeAsync();
			}	//public void onSuccess( LoginResult loginResult )

			@Override
			public void onCancel()
			{
                if (mStopped)
                {
                    return;
                }
				Log.i(TAG, "Facebook callback manager: onCancel");
			}

			@Override
			public void onError( FacebookException exception )
			{
				Log.i(TAG, "Facebook callback manager: onError:" + exception);
			}
		});
		LoginManager.getInstance().logInWithReadPermissions((Activity)mContext, Arrays.asList("email"));
	}

	/**
	 * Logs the error event, then posts the dialog through the Handler. The dialog is shown only
	 * when Utils.checkNetwork reports a network. OK just closes it, and the positive button opens
	 * the email registration page instead.
	 */
	private void onLoginFacebookFail()
	{
        AnalyticManager am = AnalyticManager.shared();
        if (am != null)
        {
            am.sendEventWithGA("Social Login", "error", "facebook");
        }
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if( Utils.checkNetwork( mContext ) == true )
				{
					AlertDialog dialog = new AlertDialog.Builder( mContext )
					.setMessage( mContext.getString( R.string.facebook_login_fail ) )
					.setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
						}
					})
					.setPositiveButton( R.string.normal_email_login_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							startEmailRegisterPage();
						}
					})
					.show();
					// The message view is looked up after show(), once the dialog's views exist,
					// so that its text can be centered.
					TextView textView = (TextView)dialog.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
				}
			}
		});
	}
	/**
	 * 点击 "Login" 按钮后，初始化微博 SDK，执行 SSO 授权、或 Web 授权
	 */
	private void loginWeibo()
	{
        AnalyticManager am = AnalyticManager.shared();
        if (am != null)
        {
            am.sendEventWithGA("Social Login", "click", "weibo");
        }

		// 创建授权对象
		AuthInfo mAuthInfo = new AuthInfo(mContext, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
		mSsoHandler = new SsoHandler( (Activity)mContext, mAuthInfo );
		// SSO 授权
		mSsoHandler.authorize( new WeiboAuthListener()
		{
			@Override
			public void onComplete( Bundle bundle )
			{   
                // The mStopped check comes before the dismiss here, so a stopped controller leaves
                // the shared dialog as it is.
                if (mStopped)
				{
					return;
				}
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				final Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(bundle);
				Log.i(TAG, "onComplete uid: " + oauth2AccessToken.getUid());
				// A valid session starts the chain getWeiboEmail, then getWeiboName, then
				// signInSocialMedia. An invalid one only logs the returned code, and the flow ends
				// there.
				if( oauth2AccessToken.isSessionValid() == true )
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getWeiboEmail( oauth2AccessToken.getToken(), oauth2AccessToken.getUid() );
						}
					});
				}
				else
				{
					// 当您注册的应用程序签名不正确时，就会收到 Code，请确保签名正确
					Log.i(TAG, "Oauth2AccessToken Invalid session, code =" + bundle.getString("code", ""));
				}
			}	//public void onComplete( Bundle bundle )

			@Override
			public void onWeiboException( WeiboException e )
			{
				Log.i(TAG, "onWeiboException" + e.toString());
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mStopped) {
				}
			}

			@Override
			public void onCancel()
			{
				Log.i(TAG, "onCancel");
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mStopped) {
				}
			}
		});
	}

	/**
	 * First step of the Weibo chain. It asks for the account email with the access token. On
	 * success the next step is posted with that email, and on failure the chain stops with an API
	 * alert.
	 */
	private void getWeiboEmail( final String access_token, final String uid )
	{
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
		progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		final WeiboEmail email = new WeiboEmail(WEIBO_APP_KEY, access_token);
		email.request( new ResponseListener()
		{
			@Override
			public void onResult(int result)
			{
				progress.dismiss();
                if (mStopped)
                {
                    return;
                }
				if( result == 0 )
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getWeiboName( access_token, uid, email.getEmail() );
						}
					});
				}
				else
				{
                     Utils.showAPIAlertDialog(mContext, result);
				}
			}
		});
	}

	/**
	 * Second step of the Weibo chain. It fetches the screen name for the uid, then signs in with
	 * the screen name, the email from the first step and the Weibo uid as the user id.
	 */
	private void getWeiboName( String access_token, final String uid, final String mail )
	{
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
		progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		final WeiboUsersShow api = new WeiboUsersShow( WEIBO_APP_KEY, access_token, uid );
		api.request( new ResponseListener()
		{
			@Override
			public void onResult(int result)
			{
				progress.dismiss();
                if (mStopped)
                {
                    return;
                }
				if( result == 0 )
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String name = api.getScreenName();
							String email = mail;
							String type = MemberInfo.LOGIN_TYPE_WEIBO;
							signInSocialMedia( name, email, uid, type );
						}
					});
				}
				else
				{
                     Utils.showAPIAlertDialog(mContext, result);
				}
			}
		});
	}

	/**
	 * Opens the registration form. Its nickname, email and password are posted to registerByEmail.
	 */
	private void startEmailRegisterPage()
	{
		EmailLoginFragment emailLoginFragment = EmailLoginFragment.newInstance(
            new EmailLoginFragment.OnEmailLoginListener() {
                public void onEmailLoginResult(final String nickname, final String email, final String password) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            registerByEmail(nickname, email, password);
                        }
                    });
                }
            });
		mFM.beginTransaction()
            .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
			.replace(mContainerId, emailLoginFragment, EmailLoginFragment.class.getSimpleName() )
            .addToBackStack(null)
			.commitAllowingStateLoss();
	}

    /**
     * The resetPassword flag chooses which API pair the page drives. True means
     * checkForgotPwdVerifyCode and sendForgotPwdVerifyMail. False means checkVerifyCode and
     * reSendVerifyCode. The email is read from mUserProfile when the user taps, not when the page
     * opens. The fragment is tagged with its simple class name so the resend handlers can find it
     * and call update().
     */
    private void startCheckVerifyCodePage(final boolean resetPassword) {
        CheckVerifyCodeFragment fragment = CheckVerifyCodeFragment.newInstance(mUserProfile,
                new CheckVerifyCodeFragment.OnCheckVerifyCodeListener() {
                    @Override
                    public void onVerify(final String vcode) {
                        mHandler.post(new Runnable()
                        {
                            public void run() {
                                if (resetPassword) {
                                    checkForgotPwdVerifyCode(mUserProfile.getEmail(), vcode,
                                            Utils.getDeviceID(mContext));
                                } else {
                                    checkVerifyCode(mUserProfile.getEmail(), vcode,
                                            Utils.getDeviceID(mContext));
                                }
                            }
                        });
                    }

                    @Override
                    public void onResend() {
                        mHandler.post(new Runnable()
                        {
                            public void run() {
                                if (resetPassword) {
                                    sendForgotPwdVerifyMail(mUserProfile.getEmail(), true);
                                } else {
                                    reSendVerifyCode(mUserProfile.getEmail());
                                }
                            }
                        });
                    }
                });
        mFM.beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
                .replace(mContainerId, fragment, CheckVerifyCodeFragment.class.getSimpleName())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

	/**
	 * Every social login ends here, whatever SDK it came from. The user id and type tell the
	 * backend which account is meant, and the device ID is always sent with them. The email may be
	 * null, as it always is for Tencent and can be for Facebook. On success that value, null or
	 * not, becomes the profile email before loginComplete runs.
	 */
	private void signInSocialMedia( String userName, final String email, final String userId, String type )
	{
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
		progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		final SocialMediaSignInByID api = new SocialMediaSignInByID(mContext, userName, email, userId, type, Utils.getDeviceID(mContext) );
		api.request( new ResponseListener()
		{
			@Override
			public void onResult(int result)
			{
				progress.dismiss();
				if (mStopped)
				{
                    return;
                }
				if(result == 0)
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
                            mUserProfile.setEmail(email);
							mUserProfile.setMemberInfo(api.getMemberInfo());
							loginComplete();
						}
					});
				} else
                     {
                         Utils.showAPIAlertDialog(mContext, result);
                     }
			}
		});
        // This runs right after the request is issued, not after its result, so the line is logged
        // even when sign-in later fails.
        Log.i(TAG, "signInSocialMedia [" + userName + ", " + email + ", " + userId + ", " + type + "]");
	}

    /**
     * The code list has to load before any login page opens. Every branch except Weibo closes the
     * shared dialog before it moves on. The Weibo branch leaves the dialog open for loginWeibo's
     * callbacks to close once authorization returns. Any type that is not listed falls back to the
     * email sign-in page.
     */
    private void startLoginPageByType(final int type)
	{
        mProgressDialog = ProgressDialog.show(mContext, null, null);
        mProgressDialog.setContentView(R.layout.progressbar);
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Utils.loadCodeList(mContext, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object obj) {
                if (mStopped) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case LoginFragment.LOGIN_TYPE_NORMAL:
                                mProgressDialog.dismiss();
                                startNormalLoginPage();
                                break;
                            case LoginFragment.LOGIN_TYPE_FACEBOOK:
                                mProgressDialog.dismiss();
                                loginFacebook();	
                                break;
                            case LoginFragment.LOGIN_TYPE_EMAIL:   //用户注册
                                mProgressDialog.dismiss();
							    startEmailRegisterPage();
                                break;
                            case LoginFragment.LOGIN_TYPE_WEIBO:
                                loginWeibo();
                                break;
                            case LoginFragment.LOGIN_TYPE_TENCENT:
                                mProgressDialog.dismiss();
                                startTencentLogin();
                                break;
                            default:
                                mProgressDialog.dismiss();
                                startNormalLoginPage();
                                break;
                        }
                    }
                });
            }

            // On a load failure, the positive button retries with the same type, which opens a
            // fresh progress dialog. Cancelling the alert asks whether to exit, and confirming
            // calls mListener.exitActivity.
            @Override
            public void onError(final int errorCode) {
                if (mStopped) {
                    return;
                }
                mProgressDialog.dismiss();
                Utils.showAlertDialog(mContext, errorCode,
                        new DialogInterface.OnClickListener() { //positive button handler
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startLoginPageByType(type);
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showAppExitConfirmDialog(mContext, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mListener.exitActivity();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //Do nothing
                                            }
                                        }
                                        );
                                    }
                                });
                            }
                        }
                );
            }
        });
	}

    /**
     * The only place that calls onLoginCompleted. Every successful branch comes here after putting
     * the member info into mUserProfile. syncInfo has to succeed before the listener gets the
     * profile. If it fails, an alert is shown and the user stays on the current page.
     */
    private void loginComplete() {
        mProgressDialog = Utils.showProgressDialog(mContext, mProgressDialog, null);
        mUserProfile.syncInfo(mContext, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object object) {
                mProgressDialog.dismiss();
                mListener.onLoginCompleted(mUserProfile);
            }

            @Override
            public void onError(int errorCode) {
                mProgressDialog.dismiss();
                Utils.showAPIAlertDialog(mContext, errorCode);
            }
        });
    }

	/**
	 * On success only the email is stored. The flow goes back to the root page and then opens the
	 * verify-code page in non-reset mode, so the account is confirmed there before loginComplete
	 * runs. Errors go to Utils.handleAPIError together with the listener.
	 */
	private void registerByEmail(String nickname, final String email,
                                 final String password)
	{
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
		progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		final SignUp api = new SignUp(mContext, nickname, email, password);
		api.request(new ResponseListener()
		{
			@Override
			public void onResult(int result)
			{
				progress.dismiss();
				if (mStopped)
				{
					return;
				}
				if(result == 0)
				{
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mUserProfile.setEmail(email);
							View root = ((Activity)mContext).findViewById(mContainerId);
							Utils.gotoRootPage(root, mFM, mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    startCheckVerifyCodePage(false);
                                }
                            });
						}
					});
				}
				else
				{
					Utils.handleAPIError(mContext, result, mListener);
				}
			}
		});
	}

    /**
     * The reSend flag tells the two callers apart. True comes from the verify page: it shows a
     * confirmation, records the send time and refreshes that page in place. False comes from the
     * forgot-password page: it stores the email and opens the verify page in reset mode. Codes
     * 1038 and 1039 offer the social logins as in signInByEmail, but send no analytics event.
     */
    private void sendForgotPwdVerifyMail(final String email, final boolean reSend) {
        final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
        progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final SendForgotPwdVerifyMail api = new SendForgotPwdVerifyMail(mContext, email);
        api.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                progress.dismiss();
                if (mStopped) {
                    return;
                }
                if (result == 0) {
                    if (reSend) {
                        mHandler.post(new Runnable()
                        {
                            public void run() {
                                Utils.showInfoDialog(mContext, R.string.font_icon_envelope, R.string.send_verify_code_success);
                                // The send time is recorded before the fragment is refreshed. The
                                // fragment is looked up by tag and updated only if it exists and
                                // is visible.
                                mUserProfile.setVerifyCodeTimeStamp(mContext, System.currentTimeMillis());
                                CheckVerifyCodeFragment fragment = (CheckVerifyCodeFragment) mFM.findFragmentByTag(CheckVerifyCodeFragment.class.getSimpleName());
                                if (fragment != null && fragment.isVisible()) {
                                    fragment.update();
                                }
                            }
                        });
                    } else {
                        mUserProfile.setEmail(email);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startCheckVerifyCodePage( true);
                            }
                        });
                    }
                } else if (result == 1038) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(APIErrCodeList.getError(String.valueOf(result)))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loginFacebook();
                                }
                            }).show();
                } else if (result == 1039) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(APIErrCodeList.getError(String.valueOf(result)))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loginWeibo();
                                }
                            }).show();
                } else {
                    Utils.showAPIAlertDialog(mContext, result);
                }
            }
        });
    }
	/**
	 * Resend path for the registration code. On success it behaves like the reSend branch of
	 * sendForgotPwdVerifyMail, but failures go to Utils.handleAPIError instead of a plain alert.
	 */
	private void reSendVerifyCode(final String email) {
		final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
        progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		SendVerifyMail api = new SendVerifyMail(mContext, email);
		api.request(new ResponseListener() {
			@Override
			public void onResult(int result) {
				progress.dismiss();
                if (mStopped) {
                    return;
                }
				if (result == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showInfoDialog(mContext, R.string.font_icon_envelope, R.string.send_verify_code_success);
                            mUserProfile.setVerifyCodeTimeStamp(mContext, System.currentTimeMillis());
                            CheckVerifyCodeFragment fragment = (CheckVerifyCodeFragment)mFM.findFragmentByTag(CheckVerifyCodeFragment.class.getSimpleName());
                            if (fragment != null && fragment.isVisible()) {
                                fragment.update();
                            }
                        }
                    });
				} else {
					Utils.handleAPIError(mContext, result, mListener);
				}
			}
		});
	}

    /**
     * On result 0 only the member info is stored, because the email was already set before this
     * page opened. The login then finishes through loginComplete.
     */
    private void checkVerifyCode(String email, String verifyCode, String deviceID) {
        final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
        progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final CheckVerifyCode api = new CheckVerifyCode(mContext, email, verifyCode, deviceID);
        api.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                progress.dismiss();
                if (mStopped) {
                    return;
                }
                if(result == 0) {
                    mUserProfile.setMemberInfo(api.getMemberInfo());
                    loginComplete();
                } else {
                    Utils.showAPIAlertDialog(mContext, result);
                }
            }
        });
    }

    /**
     * On success the email returned by the API replaces the one in the profile. The flow goes back
     * to the root page before the reset page opens. The API object itself is handed on, because
     * resetPwd needs its email, verify code and ID.
     */
    private void checkForgotPwdVerifyCode(String email, String verifyCode, String deviceID) {
        final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
        progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final CheckForgotPwdVerifyCode api = new CheckForgotPwdVerifyCode(mContext, email, verifyCode, deviceID);
        api.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                progress.dismiss();
                if (mStopped) {
                    return;
                }
                if(result == 0) {
                    mUserProfile.setEmail(api.getEmail());
                    View root = ((Activity)mContext).findViewById(mContainerId);
                    Utils.gotoRootPage(root, mFM, mHandler, new Runnable() {
                        @Override
                        public void run() {
                            startResetPwdPage(api);
                        }
                    });
                } else {
                    Utils.showAPIAlertDialog(mContext, result);
                }
            }
        });
    }

    /**
     * Any action value from the reset page calls resetPwd directly on the caller's thread. Unlike
     * the other fragment callbacks, it is not posted through the Handler.
     */
    private void startResetPwdPage(final CheckForgotPwdVerifyCode apiResponse) {
        ResetPwdFragment fragment = ResetPwdFragment.newInstance(new ResetPwdFragment.OnActionListener() {
            @Override
            public void onAction(int action, String newPassword) {
                resetPwd(apiResponse, newPassword);
            }
        });
        mFM.beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
                .replace(mContainerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Sends the email, verify code and ID carried over from the verified code, together with the
     * new password. On success it waits 2000 ms, then signs in with the same email and the new
     * password. That sign-in reuses every result-code branch of signInByEmail.
     */
    private void resetPwd(final CheckForgotPwdVerifyCode apiResponse, String newPassword) {
        final ProgressDialog progress = ProgressDialog.show(mContext, null, null);
        progress.setContentView(R.layout.progressbar);
        progress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final String email = apiResponse.getEmail();
        final String password = newPassword;

        final ResetPwd api = new ResetPwd(mContext, email, apiResponse.getVerifyCode(), apiResponse.getID(), newPassword);
        api.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                progress.dismiss();
                if (mStopped) {
                    return;
                }
                if (result == 0) {
                    Utils.showInfoDialog(mContext, R.string.font_icon_check, R.string.reset_password_success);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With flags 0, this pops the entries above the one named after
                            // NormalLoginFragment and leaves that entry on top. If no entry has
                            // that name, nothing is popped and the sign-in still runs.
                            mFM.popBackStackImmediate(NormalLoginFragment.class.getSimpleName(), 0);
                            signInByEmail(email, password);
                        }
                    }, 2000);
                } else {
                    Utils.showAPIAlertDialog(mContext, result);
                }
            }
        });
    }

    /**
     * Removes every queued runnable, including the delayed 500 ms and 2000 ms steps. Network
     * callbacks already in flight still run, but they return early after dismissing their dialogs.
     * mStopped is never reset, so a stopped controller drops every later result.
     */
    public void stop() {
		mStopped = true;
		mHandler.removeCallbacksAndMessages(null);
	}

    /**
     * This class itself calls only onLoginCompleted and exitActivity. The whole listener is also
     * passed to Utils.handleAPIError for the registration and resend errors.
     */
    public interface onLoginCompletedListener {
        void onLoginCompleted(UserProfile profile);
        void onRestart();
        void onLogout();
        void exitActivity();
    }
}
