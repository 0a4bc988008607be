/*
 * Inherits all of CocosPlayHostFragmentActivity unchanged and adds no members of its own.
 */
package com.cyledor.cocosplay.host;

public class CocosPlayHostRemoteFragmentActivity extends CocosPlayHostFragmentActivity {
        // 需要单独进程的插件ProxyActivity在AndroidManifest.xml中添加
}
