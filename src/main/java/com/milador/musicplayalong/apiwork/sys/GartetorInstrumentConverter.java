/*
 * Converts instrument data between the GartetorInstrument model and the user and player instrument
 * tables, using package-private static methods that copy the id, name, selected flag and file
 * reference field by field.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.milador.musicplayalong.common.util.GartetorUtils;

/**
 * Static null-safe copies between GartetorInstrument and the two table types. A null input yields
 * null. The private constructor keeps it from being instantiated.
 */
public class GartetorInstrumentConverter {
    private GartetorInstrumentConverter() { super(); }

    /**
     * User rows store the file value directly, so it is copied unchanged.
     */
    final static GartetorInstrument convertTo(UserInstrumentTable userInstrument){
        if(null != userInstrument){
            GartetorInstrument target = new GartetorInstrument();
            target.setInstrumentId(userInstrument.getId());
            target.setInstrumentName(userInstrument.getName());
            target.setFile(userInstrument.getFile());
            target.setSelected(userInstrument.isSelected());
            return target;
        }
        return null;
    }

    /**
     * The model's file is taken from the player row's URI string, not from a raw path.
     */
    final static GartetorInstrument convertTo(PlayerInstrumentTable playerInstrument){
        if(null != playerInstrument){
            GartetorInstrument target = new GartetorInstrument();
            target.setInstrumentId(playerInstrument.getId());
            target.setInstrumentName(playerInstrument.getName());
            target.setSelected(playerInstrument.isSelected());
            target.setFile(playerInstrument.getFileUriString());
            return target;
        }
        return null;
    }

    /**
     * Copies the model's file value to the user row as it is, unlike preparesPlayerData.
     */
    static final UserInstrumentTable preparesUserData(GartetorInstrument data){
        if(null != data){
            UserInstrumentTable target = new UserInstrumentTable();
            target.setId(data.getInstrumentId());
            target.setName(data.getInstrumentName());
            target.setFile(data.getFile());
            target.setSelected(data.isSelected());
            return target;
        }
        return null;
    }

    /**
     * Needs a context to build the file path. The path is built from getFileName rather than
     * copied from getFile, and only when getFile is non-empty; otherwise the row's file is left
     * unset.
     */
    static final PlayerInstrumentTable preparesPlayerData(Context context, GartetorInstrument data){
        if(null != data){
            PlayerInstrumentTable target = new PlayerInstrumentTable();
            target.setId(data.getInstrumentId());
            target.setName(data.getInstrumentName());
            target.setSelected(data.isSelected());
            if(!TextUtils.isEmpty(data.getFile()))
                target.setFile(GartetorUtils.generateInstrumentFilePath(context, data.getFileName()));
            return target;
        }
        return null;
    }

}
