/* Stand-in for the VK SDK: the signed-in VK user (the e-mail only when the user shared it). */
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final long userId;
    private final String email;

    public VKAccessToken(long userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }
}
