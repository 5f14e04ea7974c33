/*
 * Holds the reply to a social-media account check.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

public class CheckSocialMediaEntity {
    /**
     * The result says whether the account exists and, through MemberInfo, which member it is.
     */
    private boolean IsExists;
    private GartetorUser MemberInfo;

    public boolean isExists() {
        return IsExists;
    }

    public void setExists(boolean exists) {
        IsExists = exists;
    }

    public GartetorUser getMemberInfo() {
        return MemberInfo;
    }

    public void setMemberInfo(GartetorUser memberInfo) {
        MemberInfo = memberInfo;
    }
}
