/*
 * Carries a list of account bindings that can be passed between Android components as a
 * Parcelable. The outer entity writes its list with writeList, and each entry flattens its three
 * strings through its own CREATOR and constructor. Reading must mirror writing field by field.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BindListEntity implements Parcelable {
    /**
     * Each entry's IsBinding is kept as a string, not a boolean.
     */
    private ArrayList<BindListBean> BindList;

    public ArrayList<BindListBean> getBindList() {
        return BindList;
    }

    public void setBindList(ArrayList<BindListBean> BindList) {
        this.BindList = BindList;
    }

    public static class BindListBean implements Parcelable {
        private String BindType;
        private String BindAccount;
        private String IsBinding;

        public String getBindType() {
            return BindType;
        }

        public void setBindType(String BindType) {
            this.BindType = BindType;
        }

        public String getBindAccount() {
            return BindAccount;
        }

        public void setBindAccount(String BindAccount) {
            this.BindAccount = BindAccount;
        }

        public String getIsBinding() {
            return IsBinding;
        }

        public void setIsBinding(String IsBinding) {
            this.IsBinding = IsBinding;
        }


        /**
         * Android calls this CREATOR to rebuild entries. It needs the public static field named
         * CREATOR.
         */
        public static final Creator<BindListBean> CREATOR = new Creator<BindListBean>() {
            @Override
            public BindListBean createFromParcel(Parcel in) {
                return new BindListBean(in);
            }

            @Override
            public BindListBean[] newArray(int size) {
                return new BindListBean[size];
            }
        };

        @Override
        public int describeContents() {
            // Returns 0 because no entry holds file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the fields in a fixed order: BindType, then BindAccount, then IsBinding. The
            // Parcel constructor reads them in the same order, so reordering either side would
            // shift the values into the wrong fields.
            dest.writeString(this.BindType);
            dest.writeString(this.BindAccount);
            dest.writeString(this.IsBinding);
        }

        /**
         * The no-argument constructor is used when building entries in code or from JSON, apart
         * from parcelling.
         */
        public BindListBean() {
        }

        protected BindListBean(Parcel in) {
            this.BindType = in.readString();
            this.BindAccount = in.readString();
            this.IsBinding = in.readString();
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each entry by value, which for a Parcelable records its class and then
        // calls its writeToParcel.
        dest.writeList(this.BindList);
    }

    public BindListEntity() {
    }

    protected BindListEntity(Parcel in) {
        // readList fills an existing list, so one has to be created before reading.
        this.BindList = new ArrayList<BindListBean>();
        // The entry's class loader is passed so that readList can find BindListBean when it
        // rebuilds each element.
        in.readList(this.BindList, BindListBean.class.getClassLoader());
    }

    /**
     * Rebuilds the whole entity through the protected Parcel constructor.
     */
    public static final Creator<BindListEntity> CREATOR = new Creator<BindListEntity>() {
        @Override
        public BindListEntity createFromParcel(Parcel source) {
            return new BindListEntity(source);
        }

        @Override
        public BindListEntity[] newArray(int size) {
            return new BindListEntity[size];
        }
    };
}
