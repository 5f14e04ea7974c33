/*
 * Holds an error described by JSON keys ID and Name, read through Gson, together with integer
 * constants naming failure kinds. getCode turns the string id into an int so it can be compared
 * with those constants.
 */
package com.milador.lib.model.entity;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorCode{
    
    public static final int ERR_CODE_DEFAULT = 10000000;
    public static final int ERR_CODE_NETWORK_UNAVAILABLE = 10020001; 
    public static final int ERR_CODE_CONNECTION_REFUSED = 10020002;
    public static final int ERR_CODE_SOCKET_TIMEOUT = 10020003;
    public static final int ERR_CODE_CONNECTION_RESET_BYPEER = 10020004;
    public static final int ERR_CODE_FAIL2_CONNECT_TO_IP = 10020005;
    public static final int ERR_CODE_NETWORK_UNREACHABLE = 10020006;
    
    //10030001:Api無回應 10030002:gson解析錯誤 10030003:回傳json無法找到欄位
    public static final int ERR_CODE_API_NO_RESPONSE = 10030001; 
    public static final int ERR_CODE_GSON_DESERIALIZE_ERROR = 10030002;
    public static final int ERR_CODE_JSON_NO_FIELD = 10030003;
    
    //10040001 token錯誤
    public static final int ERR_CODE_UNAVAILABLE_TOKEN = 10040001; 
    
    @Expose
    @SerializedName("ID")
    private String id;
    
    @Expose
    @SerializedName("Name")
    private String description;
    
    /**
     * Private, so outside code cannot use new, and instances arrive through reflective
     * deserialization.
     */
    private ErrorCode(){
        
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    /**
     * Returns -1 for a null or empty id. An id of "10040001" yields 10040001, and a non-numeric id
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getCode(){
        if(!TextUtils.isEmpty(id)){
            return Integer.parseInt(id);
        }

        return -1;
    }
}
