/* Stand-in for the VK SDK: the access rights VK.login asks for. */
package com.vk.api.sdk.auth;

public enum VKScope {
    EMAIL, WALL, PHOTOS
}
