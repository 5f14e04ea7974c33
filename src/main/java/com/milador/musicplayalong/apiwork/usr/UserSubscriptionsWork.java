/*
 * Handles the subscriptions request through the executor-handler interface. preExecute registers
 * the generic envelope type on the executor. onExecuted returns the subscription list only when
 * the envelope reports success. handleError is empty, so errors passed to it go no further.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UserSubscriptionsWork implements MiladorAPIExecutionHandler<PackedData<List<UserSubscription>>, List<UserSubscription>> {

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException error)
    {

    }

    @Override
    public List<UserSubscription> onExecuted(Context context, PackedData<List<UserSubscription>> executedValue)
        throws Exception
    {
        // A response whose success flag is false also gives null, so callers cannot tell a failed
        // response from a missing one.
        return (executedValue != null && executedValue.isSuccessful()) ? executedValue.getData() : null;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception
    {
        // The TypeToken subclass keeps the nested generic type for parsing the response body.
        Type type = new TypeToken<PackedData<List<UserSubscription>>>() {
        }.getType();

        executor.setEntityType(type);

    }

}
