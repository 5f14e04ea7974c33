/*
 * Builds the request body for binding an account, by phone or by social media. The fields are
 * capitalised to match the key names in the documented JSON shape. The two nested types are
 * separate beans that fill the Phone and SocialMedia objects.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

public class BindAcountReqEntity {


    /**
     * Phone : {"CountryCode":"string","Phone":"string","VerifyCode":"string"}
     * SocialMedia : {"SocialID":"string","Wechat_OpenID":"string"}
     */

    private String BindType;
    /**
     * Holds the phone-binding details, with a country code, number and verification code.
     */
    private PhoneBean Phone;
    /**
     * Holds the social-media ids. BindType is a free string, and nothing here ties its value to
     * which of the two beans is filled.
     */
    private SocialMediaBean SocialMedia;

    public String getBindType() {
        return BindType;
    }

    public void setBindType(String BindType) {
        this.BindType = BindType;
    }

    public PhoneBean getPhone() {
        return Phone;
    }

    public void setPhone(PhoneBean Phone) {
        this.Phone = Phone;
    }

    public SocialMediaBean getSocialMedia() {
        return SocialMedia;
    }

    public void setSocialMedia(SocialMediaBean SocialMedia) {
        this.SocialMedia = SocialMedia;
    }

    /**
     * This bean has only three fields and no password, unlike the phone bean in
     * CheckSocialMediaReqEntity.
     */
    public static class PhoneBean {
        /**
         * CountryCode : string
         * Phone : string
         * VerifyCode : string
         */

        private String CountryCode;
        private String Phone;
        private String VerifyCode;

        public String getCountryCode() {
            return CountryCode;
        }

        public void setCountryCode(String CountryCode) {
            this.CountryCode = CountryCode;
        }

        public String getPhone() {
            return Phone;
        }

        public void setPhone(String Phone) {
            this.Phone = Phone;
        }

        public String getVerifyCode() {
            return VerifyCode;
        }

        public void setVerifyCode(String VerifyCode) {
            this.VerifyCode = VerifyCode;
        }
    }

    /**
     * Holds a general social id and a separate WeChat OpenID, so a caller can fill either or both.
     */
    public static class SocialMediaBean {
        /**
         * SocialID : string
         * Wechat_OpenID : string
         */

        private String SocialID;
        private String Wechat_OpenID;

        public String getSocialID() {
            return SocialID;
        }

        public void setSocialID(String SocialID) {
            this.SocialID = SocialID;
        }

        public String getWechat_OpenID() {
            return Wechat_OpenID;
        }

        public void setWechat_OpenID(String Wechat_OpenID) {
            this.Wechat_OpenID = Wechat_OpenID;
        }
    }
}
