/*
 * Builds the request body for signing in. The constructor stamps the device ID and device name
 * from the given Context; the caller then sets one LoginType code and fills the matching
 * credential bean (Phone, Email or SocialMedia). Every password setter in the nested beans routes
 * its argument through the shared private encryptData, so stored passwords are already ciphertext
 * and reading them back never returns the typed value. encryptData throws rather than falling
 * back, so a failed encryption surfaces from the setter itself, before the request is built any
 * further.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;

import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

public class SignInReqEntity {

    /**
     * Login type codes are strings, not ints, so compare them with equals on the string value;
     * comparing against a number such as 0 would never match.
     */
    public static final String TYPE_PHONE = "0";
    public static final String TYPE_EMAIL = "1";
    public static final String TYPE_FB = "2";
    public static final String TYPE_SINA = "3";
    public static final String TYPE_QQ = "4";
    public static final String TYPE_WECHAT = "5";

    private String LoginType; //登录类型
    private String DeviceID; //设备ID
    private String DeviceName; //设备名称
    private PhoneBean Phone;
    private EmailBean Email;
    private SocialMediaBean SocialMedia;

    /**
     * Device fields are filled here from the Context; LoginType and the three credential beans
     * stay null until their setters are called.
     */
    public SignInReqEntity(Context context) {
        setDeviceID(GartetorUtils.getDeviceID(context));
        setDeviceName(AppUtils.getDeviceName());
    }

    public String getLoginType() {
        return LoginType;
    }

    public void setLoginType(String LoginType) {
        this.LoginType = LoginType;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String DeviceID) {
        this.DeviceID = DeviceID;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String DeviceName) {
        this.DeviceName = DeviceName;
    }

    public PhoneBean getPhone() {
        return Phone;
    }

    public void setPhone(PhoneBean Phone) {
        this.Phone = Phone;
    }

    public EmailBean getEmail() {
        return Email;
    }

    public void setEmail(EmailBean Email) {
        this.Email = Email;
    }

    public SocialMediaBean getSocialMedia() {
        return SocialMedia;
    }

    public void setSocialMedia(SocialMediaBean SocialMedia) {
        this.SocialMedia = SocialMedia;
    }

    public static class PhoneBean {

        private String CountryCode;
        private String Phone;
        private String VerifyCode;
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

        public void setPassword(String Password) {
            // Stores the encrypted form. Passing a value read from getPassword back into
            // setPassword encrypts it a second time, and null stays null.
            this.Password = encryptData(Password);
        }
    }

    public static class EmailBean {

        private String Email;
        private String Password;

        public String getEmail() {
            return Email;
        }

        public void setEmail(String Email) {
            this.Email = Email;
        }

        public String getPassword() {
            return Password;
        }

        public void setPassword(String Password) {
            // Same rule as the phone bean: the field holds ciphertext, never the plain password.
            this.Password = encryptData(Password);
        }
    }

    public static class SocialMediaBean {

        private String Name;
        private String Email;
        private String SocialID; //用户在第三方平台的唯一ID
        private String Wechat_OpenID; //用户在第三方微信平台的唯一ID
        private String HeadShot;
        private PhoneBeanX Phone;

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

        public PhoneBeanX getPhone() {
            return Phone;
        }

        public void setPhone(PhoneBeanX Phone) {
            this.Phone = Phone;
        }

        /**
         * Same shape as PhoneBean but nested under the social media bean; its password setter also
         * encrypts through encryptData.
         */
        public static class PhoneBeanX {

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

            public void setPassword(String Password) {
                this.Password = encryptData(Password);
            }
        }
    }

    // Reports encryption failures to the caller instead of returning the plain value
    private static String encryptData(String data) {
        // Null passes through untouched, so clearing a password never calls the encryption
        // library.
        if (data == null) {
            return null;
        }
        // The key is fetched on every call rather than cached, so each setter call pays that cost.
        String desKey = SecureUtils.getDESKey(null, 0);
        try {
            return SecureUtils.desEncrypt(desKey, data);
        } catch (Exception ex) {
            // Wrapping the failure in an unchecked exception lets the setters declare no throws
            // clause; the failure propagates out of the setter with the original exception kept as
            // the cause.
            throw new IllegalStateException("Password encryption failed", ex);
        }
    }
}
