/*
 * Stand-in for the Play Store's install-referrer service, which the real installreferrer client
 * binds to and which can't run here: a binder that answers with the referrer its creator gives it.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class InstallReferrerBinder extends IGetInstallReferrerService.Stub {
    private final String referrer;

    public InstallReferrerBinder(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
