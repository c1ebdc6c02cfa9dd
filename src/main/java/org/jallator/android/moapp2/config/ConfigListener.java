/*
 * Callback asked to load configuration, given a Handler to use.
 */
package org.jallator.android.moapp2.config;

import android.os.Handler;

public interface ConfigListener {
    void loadConfiguration(Handler handler);
}
