/*
 * Builds the request that checks a social-media login. The constructor fills in this device's ID
 * and name from the shared helpers. The caller then sets the login type and a SocialMediaBean with
 * the profile and optional phone details. Field names are capitalised as the body's key names.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

public class CheckSocialMediaReqEntity {
    private String DeviceID;
    /**
     * The constructor does not set this, so it stays null until setLoginType is called.
     */
    private String LoginType;
    private String DeviceName;
    private SocialMediaBean SocialMedia;

    /**
     * There is no no-argument constructor, so every instance needs a Context, and both device
     * fields are set before any other setter runs. For example, two requests built on one device
     * carry the same device values and differ only in what the caller sets afterwards.
     */
    public CheckSocialMediaReqEntity(Context mContext) {
        setDeviceID(GartetorUtils.getDeviceID(mContext));
        setDeviceName(AppUtils.getDeviceName());
    }


    public String getLoginType() {
        return LoginType;
    }

    public void setLoginType(String loginType) {
        LoginType = loginType;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public SocialMediaBean getSocialMedia() {
        return SocialMedia;
    }

    public void setSocialMedia(SocialMediaBean socialMedia) {
        SocialMedia = socialMedia;
    }

    /**
     * Carries the profile from the social login, with name, email, both kinds of id and a headshot
     * value, plus an optional phone block.
     */
    public static class SocialMediaBean {
        private String Name;
        private String Email;
        private String SocialID;
        private String Wechat_OpenID;
        private String HeadShot;
        /**
         * Stays null unless setPhone is called, so a request can omit phone details entirely.
         */
        private PhoneBean Phone;

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getEmail() {
            return Email;
        }

        public void setEmail(String email) {
            Email = email;
        }

        public String getSocialID() {
            return SocialID;
        }

        public void setSocialID(String socialID) {
            SocialID = socialID;
        }

        public String getWechat_OpenID() {
            return Wechat_OpenID;
        }

        public void setWechat_OpenID(String wechat_OpenID) {
            Wechat_OpenID = wechat_OpenID;
        }

        public String getHeadShot() {
            return HeadShot;
        }

        public void setHeadShot(String headShot) {
            HeadShot = headShot;
        }

        public PhoneBean getPhone() {
            return Phone;
        }

        public void setPhone(PhoneBean phone) {
            Phone = phone;
        }

        /**
         * Unlike the phone bean in BindAcountReqEntity, this one also carries a password alongside
         * the country code, number and verification code.
         */
        public static class PhoneBean {
            private String CountryCode;
            private String Phone;
            private String VerifyCode;
            private String Password;

            public String getCountryCode() {
                return CountryCode;
            }

            public void setCountryCode(String countryCode) {
                CountryCode = countryCode;
            }

            public String getPhone() {
                return Phone;
            }

            public void setPhone(String phone) {
                Phone = phone;
            }

            public String getVerifyCode() {
                return VerifyCode;
            }

            public void setVerifyCode(String verifyCode) {
                VerifyCode = verifyCode;
            }

            public String getPassword() {
                return Password;
            }

            public void setPassword(String password) {
                Password = password;
            }
        }
    }
}
