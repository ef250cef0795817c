/* Stand-in for the VK SDK: the answer to VK.login, given by VK.onActivityResult. */
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
