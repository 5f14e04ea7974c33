/*
 * Carries a sign-in response in three parts: the boolean IsExists, the member record in MemberInfo
 * and the social profile in WechatInfo. The fields have no annotations, so a serializer that maps
 * by field name reads the capitalized keys as written. The nested beans copy the shape of the
 * sign-in request's social media bean.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

public class WechatSignInEntity {

    /**
     * A primitive boolean, so a response without this key reads as false rather than null.
     */
    private boolean IsExists;
    private GartetorUser MemberInfo;
    private WechatInfoBean WechatInfo;

    /**
     * The getter keeps the doubled Is prefix that comes from the field name, and callers use this
     * exact name.
     */
    public boolean isIsExists() {
        return IsExists;
    }

    public void setIsExists(boolean IsExists) {
        this.IsExists = IsExists;
    }

    public GartetorUser getMemberInfo() {
        return MemberInfo;
    }

    public void setMemberInfo(GartetorUser MemberInfo) {
        this.MemberInfo = MemberInfo;
    }

    public WechatInfoBean getWechatInfo() {
        return WechatInfo;
    }

    public void setWechatInfo(WechatInfoBean WechatInfo) {
        this.WechatInfo = WechatInfo;
    }

    public static class WechatInfoBean {

        private String Name;
        private String Email;
        private String SocialID; //用户在第三方平台的唯一ID
        private String Wechat_OpenID; //用户在第三方微信平台的唯一ID
        private String HeadShot;
        private PhoneBean Phone;

        public String getName() {
            return Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        public String getEmail() {
            return Email;
        }

        public void setEmail(String Email) {
            this.Email = Email;
        }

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

        public String getHeadShot() {
            return HeadShot;
        }

        public void setHeadShot(String HeadShot) {
            this.HeadShot = HeadShot;
        }

        public PhoneBean getPhone() {
            return Phone;
        }

        public void setPhone(PhoneBean Phone) {
            this.Phone = Phone;
        }

        /**
         * Same fields as the request's phone bean, kept as a separate nested type.
         */
        public static class PhoneBean {

            private String CountryCode;
            private String Phone;
            private String VerifyCode; //驗證碼
            private String Password;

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

            public String getPassword() {
                return Password;
            }

            /**
             * Stores the password exactly as given, unlike the password setters in
             * SignInReqEntity, which encrypt. Passing this value to one of those setters encrypts
             * it there.
             */
            public void setPassword(String Password) {
                this.Password = Password;
            }
        }
    }
}
