/*
 * Decorates each ModelApi created for one host (an activity, a platform fragment or a support
 * fragment) before it is used. onCreate wraps the background and result listeners already on the
 * API and adds a default error listener that forwards to the host's onModelApiException. It fills
 * empty retry, token and progress slots from one DefaultModelApiListener when a context is
 * available, then lets the host manage the API. Exactly one host field is set, by the constructor
 * that was used, and the later branches are chosen from it.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.ui.MiladorDaulFragmentActivity;
import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.ModelApiCreateFactory;
import com.milador.musicplayalong.common.appmodel.PostSimpleExceptionListener;

import java.util.List;

public class GartetorModelApiCreateFactory implements ModelApiCreateFactory {
    private Activity activity;
    private Fragment fragment;
    private android.support.v4.app.Fragment supportFragment;

    /**
     * Package-private: only code in this package can construct a factory.
     */
    GartetorModelApiCreateFactory(Activity activity){
        this.activity = activity;
    }

    GartetorModelApiCreateFactory(Fragment fragment){
        this.fragment = fragment;
    }

    GartetorModelApiCreateFactory(android.support.v4.app.Fragment supportFragment){
        this.supportFragment = supportFragment;
    }

    /**
     * Resolves the host activity; for a fragment this is its current activity, which may be null
     * while detached.
     */
    private Activity getActivity(){
        if(activity != null)
            return activity;

        if(fragment != null)
            return fragment.getActivity();

        if(supportFragment != null)
            return supportFragment.getActivity();

        return null;
    }

    @Override
    public ModelApi onCreate(ModelApi api) {
        // A null API is returned untouched.
        if(api != null){
            ModelApi.OnBackgroundExceptionListener backgroundExceptionListener = api.getBackgroundExceptionListener();
            ModelApi.OnBackgroundResultListener backgroundResultListener = api.getBackgroundResultListener();

            ModelApi.PostExceptionListener postExceptionListener = api.getPostExceptionListener();
            ModelApi.PostResultListener postResultListener = api.getPostResultListener();

            // Each wrapper is built around the listener read just above, which may be null.
            api.setBackgroundExceptionListener(new ModelApiBackgroundExceptionWrapper(backgroundExceptionListener));
            api.setBackgroundResultListener(new ModelApiBackgroundResultWrapper(backgroundResultListener));
            api.setPostResultListener(new ModelApiPostResultWrapper(postResultListener));

            // An error listener already set by the caller is kept; only a missing one gets the
            // host-forwarding default.
            if(postExceptionListener == null) {
                api.setPostExceptionListener(new PostSimpleExceptionListener() {
                    @Override
                    public boolean postException(ModelApi modelApi, int responseCode, String message) {
                        // Returning true reports the error as handled by the host. False means the
                        // host is none of the Gartetor types; a platform Fragment host always gets
                        // false.
                        if(GartetorModelApiCreateFactory.this.supportFragment instanceof GartetorFragment){
                            ((GartetorFragment) GartetorModelApiCreateFactory.this.supportFragment).onModelApiException(modelApi, responseCode, message);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorActivity) {
                            ((GartetorActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorPagerFragmentActivity) {
                            ((GartetorPagerFragmentActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorStackFragmentActivity) {
                            ((GartetorStackFragmentActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message);
                        }else {
                            // Reached, for example, by a MiladorActivity host that does not extend
                            // GartetorActivity.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public boolean postException(ModelApi modelApi, int responseCode,String message, List<PackedData.ExceptionPair> reasons) {
                        // Same routing as the three-argument form, also passing the list of
                        // exception reasons.
                        if(GartetorModelApiCreateFactory.this.supportFragment instanceof GartetorFragment){
                            ((GartetorFragment) GartetorModelApiCreateFactory.this.supportFragment).onModelApiException(modelApi, responseCode, message, reasons);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorActivity) {
                            ((GartetorActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message, reasons);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorPagerFragmentActivity) {
                            ((GartetorPagerFragmentActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message, reasons);
                        } else if (GartetorModelApiCreateFactory.this.activity instanceof GartetorStackFragmentActivity) {
                            ((GartetorStackFragmentActivity) GartetorModelApiCreateFactory.this.activity).onModelApiException(modelApi, responseCode, message, reasons);
                        }else {
                            return false;
                        }
                        return true;
                    }
                });
            }

            // The context comes from the activity itself, otherwise from the fragment's view; a
            // fragment with no view yet gives none, and no defaults below are installed.
            Context context = null;

            if(activity != null)
                context = activity;
            else if(fragment != null && fragment.getView() != null)
                context = fragment.getView().getContext();
            else if(supportFragment != null && supportFragment.getView() != null)
                context = supportFragment.getView().getContext();

            if(context != null){
                // One DefaultModelApiListener fills each empty slot among retry, token and
                // progress, so those roles share one instance.
                DefaultModelApiListener defaultModelApiListener = new DefaultModelApiListener(context);

                // For example, an API that already has a retry listener keeps it but still gets
                // the default token and progress listeners if those are empty.
                if(api.getOnRetryListener() == null)
                    api.setOnRetryListener(defaultModelApiListener);

                if(api.getOnUnavailableTokenListener() == null)
                    api.setOnUnavailableTokenListener(defaultModelApiListener);

                if(api.getCustomizeProgressListener() == null)
                    api.setCustomizeProgressListener(defaultModelApiListener);
            }

            // The host then manages the API, with the support fragment checked first; a platform
            // Fragment host matches no branch, so its API is not handed over.
            if(supportFragment instanceof MiladorBaseFragment){
                ((MiladorBaseFragment) supportFragment).manageModelApi(api);
            }else if(activity != null){
                // Activity types are tried in order and the first match manages the API; a host
                // matching none is left unmanaged.
                if(activity instanceof MiladorActivity){
                    ((MiladorActivity) activity).manageModelApi(api);
                }else if(activity instanceof MiladorStackFragmentActivity){
                    ((MiladorStackFragmentActivity) activity).manageModelApi(api);
                }else if(activity instanceof MiladorDaulFragmentActivity){
                    ((MiladorDaulFragmentActivity) activity).manageModelApi(api);
                }else if(activity instanceof MiladorStackFragmentActivity){
                    ((MiladorStackFragmentActivity) activity).manageModelApi(api);
                }
            }
        }

        // The same instance is returned, now decorated, or null if null came in.
        return api;
    }
}
