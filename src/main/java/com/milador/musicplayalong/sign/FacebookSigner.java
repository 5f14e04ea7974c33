/*
 * Signs a user in through Facebook Login and reports the result to a SocialNetworkSignInListener.
 * Each requestSignIn overload records the caller's id and listener, registers this object as the
 * login callback once, and starts a login asking for public profile and email read permissions.
 * The host must forward activity results through onActivityOrFragmentResult so the callback
 * manager can call onSuccess, onCancel or onError. On success, an asynchronous Graph "me" request
 * fetches id, name and email, and its delegate hands them to the listener.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.sign.SocialNetworkSigners.SocialNetworkSignInListener;
import com.milador.musicplayalong.sign.SocialNetworkSigners.SocialNetworkSinger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSigner implements SocialNetworkSinger,FacebookCallback<LoginResult> {

    private Context context;
    private CallbackManager callbackManager;
    private SocialNetworkSignInListener signInListener;
    private int id;
    /**
     * Set once in the constructor and passed to every login request.
     */
    private Collection<String> PERMISSIONS;

    private  AccessToken accessToken;

    FacebookSigner(Context appCtx){
        context = appCtx;
        // Initialises the SDK before this object uses LoginManager or CallbackManager.
        FacebookSdk.sdkInitialize(appCtx);
        PERMISSIONS = Arrays.asList("public_profile", "email");
    }

    @Override
    public void onCancel() {
        if(signInListener!=null){
            // Cancellation uses its own error code, unlike the 0 used in onError. It passes the
            // same localized text as both message and detail.
            signInListener.onError(10000000, context.getString(R.string.social_network_facebook_sign_in_cancel), context.getString(R.string.social_network_facebook_sign_in_cancel));
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        if(loginResult!=null){
            accessToken = loginResult.getAccessToken();
        }

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequestDelegate());
        Bundle parameters = new Bundle();
        // Limits the Graph response to the three fields the delegate reads.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        // The result arrives later on GraphRequestDelegate; this method never calls the listener
        // itself.
        request.executeAsync();
    }

    @Override
    public void onError(FacebookException error) {
        if(signInListener!=null){
            // Reports error code 0 with the SDK exception's message as the detail.
            signInListener.onError(0, context.getString(R.string.social_network_facebook_sign_in_error), error.getMessage());
        }
    }

    @Override
    public void requestSignIn(Activity activity, int id, Map<String, String> signInParams, SocialNetworkSignInListener listener) {
        // Callback setup runs before the login starts, so the login result has a registered
        // receiver.
        requestSignIn(id, signInParams, listener);

        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
    }

    @Override
    public void requestSignIn(Fragment fragment, int id, Map<String, String> signInParams, SocialNetworkSignInListener listener) {
        requestSignIn(id, signInParams, listener);

        LoginManager.getInstance().logInWithReadPermissions(fragment, PERMISSIONS);
    }

    @Override
    public void requestSignIn(android.app.Fragment fragment, int id, Map<String, String> signInParams, SocialNetworkSignInListener listener) {
        requestSignIn(id, signInParams, listener);

        LoginManager.getInstance().logInWithReadPermissions(fragment, PERMISSIONS);
    }

    /**
     * The callback manager is created and registered only on the first request. Later requests
     * just replace the id and listener, so only the latest listener receives the result.
     */
    private void requestSignIn(int id, Map<String, String> signInParams, SocialNetworkSignInListener listener){
        if(callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, this);
        }

        this.id = id;
        this.signInListener = listener;
    }

    @Override
    public void onActivityOrFragmentResult(int requestCode, int resultCode, Intent data) {
        // Before any sign-in request there is no callback manager, and results are dropped.
        if(callbackManager!=null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class GraphRequestDelegate implements GraphRequest.GraphJSONObjectCallback {

        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            // Each field is read on its own, so a missing field, such as an absent email, leaves
            // only that value null while the others still reach the listener.
            if(object!=null){

                String name=null, email=null, id=null;

                try {
                    name = object.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    email = object.getString("email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    id = object.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle extra = new Bundle();
                extra.putString("name", name);
                extra.putString("email", email);
                extra.putString("id", id);

                if(signInListener!=null){
                    // Passes the caller's signer id (the outer field, which the local id hides)
                    // and the Facebook user id as the open id.
                    signInListener.onSingedIn(FacebookSigner.this.id, id, extra);
                }

                // Cleared after one delivery, so a later callback reaches no listener until the
                // next requestSignIn.
                signInListener = null;
            } else if(signInListener!=null){
                signInListener.onError(0, context.getString(R.string.social_network_facebook_sign_in_error),
                        response != null && response.getError() != null ? response.getError().getErrorMessage() : null);
                signInListener = null;
            }
        }
    }
}
