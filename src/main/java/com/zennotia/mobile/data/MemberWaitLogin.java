package com.zennotia.mobile.data;

import com.google.gson.Gson;

/**
 * A member kept aside while it finishes an upgrade or web login: same JSON and same stored form as
 * Member (uid plus the encoded toJson() in data), in its own table memberwaitlogin.
 */
public class MemberWaitLogin extends Member {

    public MemberWaitLogin() {
    }

    public static MemberWaitLogin convertToMemberWaitLogin(Member member) {
        Gson gson = new Gson();
        return gson.fromJson(member.toJson(), MemberWaitLogin.class);
    }
}
