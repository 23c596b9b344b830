/*
 * Hooks an application object passes on to a module: base-context attach, create, configuration
 * change and low memory.
 */
package cn.norrovia.core.myinterface;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 模块的Application代理接口
 */
public interface ULIApplication {
    void onFakeAttachBaseContext(Context base);

    void onFakeCreate();

    void onFakeConfigurationChanged(Configuration newConfig);

    void onFakeLowMemory();
}
