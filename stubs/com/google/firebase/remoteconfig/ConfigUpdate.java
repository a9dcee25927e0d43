// Stand-in for Firebase Remote Config's update notice (remote config is not part of this build,
// so no update ever arrives).
package com.google.firebase.remoteconfig;

/**
 * No members, while the real class declares getUpdatedKeys().
 */
public abstract class ConfigUpdate {
}
