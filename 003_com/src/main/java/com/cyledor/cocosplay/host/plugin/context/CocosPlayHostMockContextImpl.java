/*
 * A plain ContextWrapper: every call goes to the original application base context passed in, and
 * no method is overridden.
 */
package com.cyledor.cocosplay.host.plugin.context;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 宿主Application新的BaseContext，包装宿主原来的BaseContext
 */
public class CocosPlayHostMockContextImpl extends ContextWrapper {

    public CocosPlayHostMockContextImpl(Context originalAppBase, CocosPlayPluginContext pluginContext) {
        super(originalAppBase);
    }
}
