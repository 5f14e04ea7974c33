/*
 * Shows the user's linked login methods (phone, e-mail and four social platforms) as a list and
 * lets the user bind, unbind or change them. The server's bind list is fetched on create. It is
 * replaced in full after every bind, unbind or phone-change result, each time followed by
 * notifyDataSetChanged so MyAdapter redraws from the shared data field. Taps are routed by bind
 * type: phone opens BindOrChangePhoneActivity, bound rows go through a confirm-then-unbind
 * request, and unbound social rows authorize through the Umeng SDK, whose listener sends the
 * returned ids to the bind request. Social binding is refused until the phone row reports bound.
 */
package com.milador.musicplayalong.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.BindAcountReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindListEntity;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Map;

public class BindingActivityV3 extends GartetorActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private MyAdapter myAdapter;
    /**
     * Backing list for MyAdapter. Every response reassigns this reference rather than filling it,
     * so the adapter must read the field on each call, as it does, instead of keeping its own
     * copy.
     */
    private ArrayList<BindListEntity.BindListBean> data = new ArrayList<>();

    /**
     * Bind type codes as compared against BindListBean.getBindType; the switches below match them
     * as strings, so a code outside these six matches no case.
     */
    public static final String TYPE_PHONE = "0";
    public static final String TYPE_EMAIL = "1";
    public static final String TYPE_FB = "2";
    public static final String TYPE_SINA = "3";
    public static final String TYPE_QQ = "4";
    public static final String TYPE_WECHAT = "5";
    /**
     * Whether the phone row is bound. It is written only by MyAdapter.getView when it renders the
     * phone row, so it stays false until that row has been drawn at least once; onItemClick reads
     * it to gate social binding.
     */
    private boolean isPhoneBind;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper
                .getGartetorActionBar(this, activityHelper, getString(R.string.bind_account_actionbar_title), true, null);
        setContentView(R.layout.binding_layout_v3);
        // initViews must run before getData because the response handler calls
        // myAdapter.notifyDataSetChanged.
        initViews();
        getData();
    }

    private void getData() {
        // Loads the bind list; only the success path is overridden, so failures get the
        // subscriber's own handling.
        subscribe(AppModelManager.shared().getBindList(), new RxUtils.ResponseSubscriber<BindListEntity>(this) {
            @Override public void onResponseNext(BindListEntity response) {
                // Empties the previous list before swapping in the server's list, the same pattern
                // the bind, unbind and phone-change paths use.
                data.clear();
                data = response.getBindList();
                myAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        // getUser is dereferenced directly, so a stored user is expected here; only an empty user
        // id skips filling the subhead.
        String userId = UserUtils.getUser(this).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            ((TextView) findViewById(R.id.subhead_text)).setText(userId);
        }
        listView = (ListView) findViewById(R.id.list_view);
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes data directly because the adapter shows every entry in list order.
        BindListEntity.BindListBean item = data.get(position);
        // An isBinding value of "1" means the row is currently bound; any other value is treated
        // as unbound.
        switch (item.getBindType()) {
            case TYPE_PHONE:
                // Phone is the only type never unbound from this screen; the bound flag decides
                // whether the next screen binds or changes the number.
                bindOrChangePhoneNum(item.getIsBinding().equals("1"));
                break;
            case TYPE_EMAIL:
                // An unbound e-mail row does nothing when tapped; only unbinding is offered.
                if (item.getIsBinding().equals("1")) {
                    unBindAccount(TYPE_EMAIL);
                }
                break;
            case TYPE_FB:
                if (item.getIsBinding().equals("1")) {
                    unBindAccount(TYPE_FB);
                } else if (!isPhoneBind) {
                    Toast.makeText(this, R.string.bind_phone_num_first, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Starts Umeng authorization for the platform; the result arrives in
                    // listener.onComplete, which issues the bind request.
                    UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.FACEBOOK, listener);
                }
                break;
            case TYPE_SINA:
                if (item.getIsBinding().equals("1")) {
                    unBindAccount(TYPE_SINA);
                } else if (!isPhoneBind) {
                    Toast.makeText(this, R.string.bind_phone_num_first, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, listener);
                }
                break;
            case TYPE_QQ:
                if (item.getIsBinding().equals("1")) {
                    unBindAccount(TYPE_QQ);
                } else {
                    // QQ and WeChat check that the platform's client app is installed before the
                    // phone check, so without the app the install toast appears even when no phone
                    // is bound.
                    boolean isQqClientInstalled = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ);
                    if (isQqClientInstalled) {
                        if (!isPhoneBind) {
                            Toast.makeText(this, R.string.bind_phone_num_first, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, listener);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.share_install_app), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case TYPE_WECHAT:
                if (item.getIsBinding().equals("1")) {
                    unBindAccount(TYPE_WECHAT);
                } else {
                    boolean isWechatClientInstalled = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);
                    if (isWechatClientInstalled) {
                        if (!isPhoneBind) {
                            Toast.makeText(this, R.string.bind_phone_num_first, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, listener);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.share_install_app), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private void bindOrChangePhoneNum(boolean isBind) {
        // Request code 1 is the one onActivityResult checks to take the updated bind list back
        // from this screen.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, BindOrChangePhoneActivity.class);
        // Extra "type" carries a boolean: true when a phone is already bound, so the next screen
        // changes the number rather than binding one.
        intent.putExtra("type", isBind);
        startActivityForResult(intent, 1);
    }

    /**
     * Builds the row title from the localized platform label plus, for bound rows, either the
     * bound account or a generic bound marker. For example a bound phone row with account A reads
     * the phone label, a space, then the is-binding-platform string formatted with A. An unknown
     * type returns null.
     */
    private String getTitleByType(BindListEntity.BindListBean bean) {
        String phone = getString(R.string.bind_account_mobile_login);
        String email = getString(R.string.bind_account_email_login);
        String wecat = getString(R.string.bind_account_wechat_login);
        String qq = getString(R.string.bind_account_qq_login);
        String weibo = getString(R.string.bind_account_weibo_login);
        String fb = getString(R.string.bind_account_facebook_login);
        String isBinding = getString(R.string.bind_account_is_binding);

        switch (bean.getBindType()) {
            case TYPE_PHONE:
                if (bean.getIsBinding().equals("1")) {
                    return phone + " " + getString(R.string.bind_account_is_binding_platform, bean.getBindAccount());
                } else {
                    return phone;
                }
            case TYPE_EMAIL:
                if (bean.getIsBinding().equals("1")) {
                    return email + " " + bean.getBindAccount();
                }
                // an unbound e-mail entry falls back to the Facebook title
                return fb;
            case TYPE_WECHAT:
                if (bean.getIsBinding().equals("1")) {
                    return wecat + " " + isBinding;
                } else {
                    return wecat;
                }

            case TYPE_SINA:
                if (bean.getIsBinding().equals("1")) {
                    return weibo + " " + isBinding;
                } else {
                    return weibo;
                }

            case TYPE_QQ:
                if (bean.getIsBinding().equals("1")) {
                    return qq + " " + isBinding;
                } else {
                    return qq;
                }
            case TYPE_FB:
                if (bean.getIsBinding().equals("1")) {
                    return fb + " " + isBinding;
                } else {
                    return fb;
                }
        }
        return null;
    }

    /**
     * Maps a bind type to its row icon; unknown types fall back to the phone icon.
     */
    private int getIconByType(String type) {
        switch (type) {
            case TYPE_PHONE:
                return R.drawable.bind_phone;
            case TYPE_EMAIL:
                return R.drawable.bind_email;
            case TYPE_WECHAT:
                return R.drawable.bind_wechat;
            case TYPE_SINA:
                return R.drawable.bind_sina;
            case TYPE_QQ:
                return R.drawable.bind_qq;
            case TYPE_FB:
                return R.drawable.bind_facebook;
            default:
                return R.drawable.bind_phone;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Umeng SDK so authorization started by getPlatformInfo
        // can complete and reach listener; this happens before the request-code check.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the phone screen (request 1) carries a new bind list, read
        // from the "data" parcelable extra; the parameter named data shadows the field, hence
        // this.data.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.data.clear();
            this.data = data.getParcelableArrayListExtra("data");
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation using the localized platform name and sends the unbind request for
     * that type only when the positive button is pressed.
     */
    private void unBindAccount(final String type) {
        String name = getNameByType(type);
        AlertDialogUtils.showBaseDialog(this, getString(R.string.bind_account_un_bind_message, name),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        subscribe(AppModelManager.shared().unBindingAccount(type), new RxUtils.ResponseSubscriber<BindListEntity>(BindingActivityV3.this, true) {
                            @Override public void onResponseNext(BindListEntity response) {
                                data.clear();
                                data = response.getBindList();
                                myAdapter.notifyDataSetChanged();
                                // After the server unbinds, the local Umeng authorization for a
                                // social type is cleared as well; phone and e-mail map to no
                                // platform, so this step is skipped for them.
                                SHARE_MEDIA platform = getPlatformByType(type);
                                if (platform != null) {
                                    UMShareAPI.get(BindingActivityV3.this).deleteOauth(BindingActivityV3.this, platform,
                                            null);
                                }
                            }
                        });
                    }
                }, null);
    }

    /**
     * Maps only the four social bind types to Umeng platforms; phone, e-mail and anything else
     * give null.
     */
    private SHARE_MEDIA getPlatformByType(String type) {
        switch (type) {
            case TYPE_FB:
                return SHARE_MEDIA.FACEBOOK;
            case TYPE_QQ:
                return SHARE_MEDIA.QQ;
            case TYPE_SINA:
                return SHARE_MEDIA.SINA;
            case TYPE_WECHAT:
                return SHARE_MEDIA.WEIXIN;
        }
        return null;
    }

    /**
     * Receives Umeng authorization results. Only onComplete acts: it turns the platform back into
     * a bind type and passes the returned ids to bindSocialAccount.
     */
    UMAuthListener listener = new UMAuthListener() {
        @Override public void onStart(SHARE_MEDIA platform) {

        }

        @Override public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Both "uid" and "openid" are read for every platform and sent together; a key the
            // platform did not return yields null from get.
            String socialID = data.get("uid");
            String weChatId = data.get("openid");
            switch (platform) {
                case WEIXIN:
                    bindSocialAccount(TYPE_WECHAT, socialID, weChatId);
                    break;
                case QQ:
                    bindSocialAccount(TYPE_QQ, socialID, weChatId);
                    break;
                case SINA:
                    bindSocialAccount(TYPE_SINA, socialID, weChatId);
                    break;
                case FACEBOOK:
                    bindSocialAccount(TYPE_FB, socialID, weChatId);
                    break;
            }
        }

        @Override public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    /**
     * Wraps the bind type and the two social ids in a bind request. Success replaces the list from
     * the response. Failure shows the error message as a toast without calling the superclass
     * handler.
     */
    private void bindSocialAccount(String type, String socialID, String weChatId) {
        BindAcountReqEntity bindAcountReqEntity = new BindAcountReqEntity();
        bindAcountReqEntity.setBindType(type);

        BindAcountReqEntity.SocialMediaBean socialMediaBean = new BindAcountReqEntity.SocialMediaBean();
        socialMediaBean.setSocialID(socialID);
        socialMediaBean.setWechat_OpenID(weChatId);

        bindAcountReqEntity.setSocialMedia(socialMediaBean);
        subscribe(AppModelManager.shared().bindingAccount(bindAcountReqEntity),
                new RxUtils.ResponseSubscriber<BindListEntity>(this, true) {
                    @Override public void onResponseNext(BindListEntity response) {
                        data.clear();
                        data = response.getBindList();
                        myAdapter.notifyDataSetChanged();
                    }

                    @Override public void onResponseError(Throwable e) {
                        Toast.makeText(BindingActivityV3.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns the localized platform name used in the unbind confirmation; an unknown type yields
     * an empty string.
     */
    private String getNameByType(String type) {
        String str = "";
        switch (type) {
            case TYPE_PHONE:
                str = getString(R.string.bind_account_mobile_login);
                break;
            case TYPE_EMAIL:
                str = getString(R.string.bind_account_email_login);
                break;
            case TYPE_WECHAT:
                str = getString(R.string.bind_account_wechat_login);
                break;
            case TYPE_SINA:
                str = getString(R.string.bind_account_weibo_login);
                break;
            case TYPE_QQ:
                str = getString(R.string.bind_account_qq_login);
                break;
            case TYPE_FB:
                str = getString(R.string.bind_account_facebook_login);
                break;
        }
        return str;
    }

    /**
     * Renders data in order, one row per bind entry; item ids are simply positions.
     */
    class MyAdapter extends BaseAdapter {
        @Override public int getCount() {
            return data.size();
        }

        @Override public Object getItem(int i) {
            return data.get(i);
        }

        @Override public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view's tag, so the three child
         * lookups happen only when a row is first inflated.
         */
        @Override public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(BindingActivityV3.this).inflate(R.layout.item_binding, null, false);
                ViewHolder viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            BindListEntity.BindListBean item = data.get(i);
            // Side effect: drawing the phone row refreshes isPhoneBind, which onItemClick reads to
            // gate social binding.
            if (item.getBindType().equals(TYPE_PHONE)) {
                isPhoneBind = item.getIsBinding().equals("1");
            }
            holder.icon.setImageResource(getIconByType(item.getBindType()));
            holder.title.setText(getTitleByType(item));
            setStateByType(holder.state, item);
            return view;
        }

        /**
         * Sets the right-hand action text and color. Phone is always blue and shows change or not
         * bound. E-mail always shows the unbind text in the unbind color. Social rows show unbind
         * in blue when bound, and not bound in the unbind color otherwise.
         */
        private void setStateByType(TextView state, BindListEntity.BindListBean item) {
            switch (item.getBindType()) {
                case TYPE_PHONE:
                    state.setTextColor(getResources().getColor(R.color.blue1));
                    if (item.getIsBinding().equals("1")) {
                        state.setText(R.string.bind_account_change_phone);
                    } else {
                        state.setText(R.string.bind_account_not_bound);
                    }
                    break;

                case TYPE_EMAIL:
                    state.setText(R.string.bind_account_un_bind);
                    state.setTextColor(getResources().getColor(R.color.bind_account_un_bind_color));
                    break;

                case TYPE_WECHAT:
                case TYPE_SINA:
                case TYPE_QQ:
                case TYPE_FB:
                    if (item.getIsBinding().equals("1")) {
                        state.setTextColor(getResources().getColor(R.color.blue1));
                        state.setText(R.string.bind_account_un_bind);
                    } else {
                        state.setTextColor(getResources().getColor(R.color.bind_account_un_bind_color));
                        state.setText(R.string.bind_account_not_bound);
                    }
                    break;
            }
        }
    }

    /**
     * Caches the icon, title and state views of one inflated item_binding row.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView state;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            title = (TextView) view.findViewById(R.id.tv_bind_title);
            state = (TextView) view.findViewById(R.id.tv_bind_state);

        }
    }
}
