package com.cyledor.cocosplay.host;

/**
 * Same behaviour as CocosPlayHostTabActivity; it exists only as a separate manifest entry.
 */
public class CocosPlayHostRemoteTabActivity extends CocosPlayHostTabActivity {
    // 需要单独进程的插件ProxyActivity在AndroidManifest.xml中添加
}
