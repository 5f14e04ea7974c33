/*
 * Sends a contact message: the constructor stores the form fields, and preExecute sets the
 * response type and builds the JSON parameters. onExecuted returns the server's string data when
 * the response succeeded, else null.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

public class ContactGartetorWork implements
        MiladorAPIExecutionHandler<PackedData<String>, String> {
    private String
            name,
            emailAddress,
            phone,
            issueId,
            subject,
            content;

    public ContactGartetorWork(String name, String emailAddress, String phone,
                             String issueId, String subject, String content) {
            this.name = name;
            this.emailAddress = emailAddress;
            this.phone = phone;
            this.issueId = issueId;
            this.subject = subject;
            this.content = content;
    }


    @Override
    public String onExecuted(Context context,
                             PackedData<String> packedData) throws Exception {
        // A response that is not successful yields null, even if it carries data.
        if (packedData != null && packedData.isSuccessful()) {
            return packedData.getData();
        }
        return null;
    }

    @Override
    public void handleError(Context context,
                            MusicPlayAlongAPIException exception) {

    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor)
            throws Exception {
        executor.setEntityType(new TypeToken<PackedData<String>>() {
        }.getType());

        Map<String, Object> parameters = new Hashtable<String, Object>();
        // Phone is optional and is left out when null or empty, which also keeps a null phone out
        // of the Hashtable, since Hashtable throws on null values.
        if(!TextUtils.isEmpty(phone))
            parameters.put("Phone", phone);
        // issueId is sent as GroupID. It and content must be non-null, because Hashtable.put
        // throws NullPointerException on a null value.
        parameters.put("GroupID", issueId);
        parameters.put("Content", content);
        executor.setJsonParameters(parameters);
    }
}
