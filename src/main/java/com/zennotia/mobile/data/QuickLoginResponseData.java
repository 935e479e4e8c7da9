package com.zennotia.mobile.data;

import java.io.Serializable;

/**
 * Answer of app.member.verify.login (quick SMS login): the result, the logged-in member, or the
 * error message.
 */
public class QuickLoginResponseData implements Serializable {

    private Boolean result;
    private String errMsg;
    private Member member;

    public Boolean getResult() {
        return result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Member getMember() {
        return member;
    }
}
