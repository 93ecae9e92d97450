package com.norvivel.core.bean;

import java.io.Serializable;

/**
 * 登录用户信息
 * BaseAppContext.saveUser stores it field by field into the properties file, and Properties
 * refuses null values, so every String getter returns "" instead of null.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 性别：1 男，2 女 */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private int uid;
    /** 角色，10 为管理员(教师) */
    private int role;
    private String userCode;
    private String username;
    private String pwd;
    private String realName;
    private String nickname;
    private String grade;
    private int clsId;
    private int gender;
    private String mobile;
    private String email;
    private String avatar;
    private boolean rememberMe;
    private String openId;
    /** null: 未绑定学校 */
    private Integer schoolId;
    private String schoolName;

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getUserCode() {
        return text(userCode);
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUsername() {
        return text(username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return text(pwd);
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getRealName() {
        return text(realName);
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getNickname() {
        return text(nickname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGrade() {
        return text(grade);
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public int getClsId() {
        return clsId;
    }

    public void setClsId(int clsId) {
        this.clsId = clsId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * 性别文字：1 男，2 女，其他为未设置
     */
    public String getGenderString() {
        if (gender == GENDER_MALE) {
            return "男";
        } else if (gender == GENDER_FEMALE) {
            return "女";
        }
        return "未设置";
    }

    public String getMobile() {
        return text(mobile);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return text(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return text(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public String getOpenId() {
        return text(openId);
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Integer schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return text(schoolName);
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }
}
