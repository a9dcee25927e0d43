/*
 * Callback pair that receives either a Remote Config update or the exception raised while getting
 * one.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

public interface ConfigUpdateListener {
    void onUpdate (ConfigUpdate configUpdate);

    void onUpdateError (FirebaseRemoteConfigException error);
}
