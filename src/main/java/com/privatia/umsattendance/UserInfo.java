/*
 * Holds the signed-in user's login data as strings, each starting as an empty string, and is
 * passed whole between screens as a Serializable extra. Login fills most fields in one call;
 * screens then set the current form name before passing the object on, and the version message is
 * set separately.
 */
package com.privatia.umsattendance;

import java.io.Serializable;

/**
 * The signed-in user, handed from screen to screen as the Serializable extra "userinfo".
 */
public class UserInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String userName = "";
    private String userCode = "";
    private String userPwd = "";
    private String userID = "";
    private String sourceLogin = "";
    /**
     * The level (ULP) of the login reply; WSMSoap sends it back as #+ULP# through getLocalPass.
     */
    private String level = "";
    private String userType = "";
    private String phoneId = "";
    private String flag = "";
    private String currentForm = "";
    private String APPVMSG = "";
    private String passdata = "";

    /**
     * Sets nine fields in one call. The argument order matters because all are strings, and a null
     * argument replaces the empty default.
     */
    public void setUserCodePwdLoginSuccess(String name, String userCode, String password, String userId,
                                           String sourceLogin, String level, String userType,
                                           String phoneId, String flag) {
        this.userName = name;
        this.userCode = userCode;
        this.userPwd = password;
        this.userID = userId;
        this.sourceLogin = sourceLogin;
        this.level = level;
        this.userType = userType;
        this.phoneId = phoneId;
        this.flag = flag;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getUserID() {
        return userID;
    }

    public String getSourceLogin() {
        return sourceLogin;
    }

    public String getLocalPass() {
        return level;
    }

    public String getUserType() {
        return userType;
    }

    public String getCurrentForm() {
        return currentForm;
    }

    /**
     * Screens such as MainActivity set their own name here just before handing the object to the
     * next screen.
     */
    public void setCurrentForm(String currentForm) {
        this.currentForm = currentForm;
    }

    public String getAPPVMSG() {
        return APPVMSG;
    }

    public void setAPPVMSG(String APPVMSG) {
        this.APPVMSG = APPVMSG;
    }

    public void setPassdata(String passdata) {
        this.passdata = passdata;
    }
}
