/*
 * Inherits all of CocosPlayHostListActivity unchanged and adds no members of its own.
 */
package com.cyledor.cocosplay.host;

public class CocosPlayHostRemoteListActivity extends CocosPlayHostListActivity {
    // 需要单独进程的插件ProxyActivity在AndroidManifest.xml中添加
}
