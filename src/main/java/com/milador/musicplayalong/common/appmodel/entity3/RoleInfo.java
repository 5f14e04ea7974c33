/*
 * Holds a user's role and the teacher and store data tied to it, as Gson reads them from the JSON
 * keys named in each SerializedName. The fields are public and also have getters and setters, so
 * both routes reach the same values. The role constants are values for roleType. A missing
 * RoleType key leaves 0, which equals DEFAULT_ROLE.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

public class RoleInfo {

    /**
     * roleType stores whatever int arrives, so a code outside these five passes through unchanged.
     */
    public static final int DEFAULT_ROLE = 0;
    public static final int STUDENT_ROLE = 1;
    public static final int TEACHER_ROLE = 2;
    public static final int DEALER_ROLE = 3;
    public static final int DEALER_AND_STUDENT_ROLE = 4;

    @SerializedName("StudentId")
    public int studentId;

    @SerializedName("RoleType")
    public int roleType;

    /**
     * Kept apart from teacherId; hasBindTeacher reads only this one.
     */
    @SerializedName("MyTeacherId")
    public int myTeacherId;

    @SerializedName("MyTeacherName")
    public String myTeacherName;

    @SerializedName("TeacherId")
    public int teacherId;

    @SerializedName("DealerName")
    public String dealerName;

    @SerializedName("TeacherName")
    public String teacherName;

    @SerializedName("TeacherLink")
    public String teacherLink;

    @SerializedName("StoreNo")
    public String storeNo;

    @SerializedName("StoreName")
    public String storeName;

    @SerializedName("StoreLevel")
    public String storeLevel;

    @SerializedName("StoreLink")
    public String storeLink;

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherLink() {
        return teacherLink;
    }

    public void setTeacherLink(String teacherLink) {
        this.teacherLink = teacherLink;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public void setStoreNo(String storeNo) {
        this.storeNo = storeNo;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreLevel() {
        return storeLevel;
    }

    public void setStoreLevel(String storeLevel) {
        this.storeLevel = storeLevel;
    }

    public String getStoreLink() {
        return storeLink;
    }

    public void setStoreLink(String storeLink) {
        this.storeLink = storeLink;
    }

    /**
     * True only for a positive id. A missing MyTeacherId key leaves 0 and gives false, and so does
     * a negative value.
     */
    public boolean hasBindTeacher() {
        return this.myTeacherId > 0;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

    public int getMyTeacherId() {
        return myTeacherId;
    }

    public void setMyTeacherId(int myTeacherId) {
        this.myTeacherId = myTeacherId;
    }

    public String getMyTeacherName() {
        return myTeacherName;
    }

    public void setMyTeacherName(String myTeacherName) {
        this.myTeacherName = myTeacherName;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public String getDealerName() {
        return dealerName;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

}
