/*
 * Same resolver as HostContentResolver, except that initProvider takes every provider from
 * CocosPlayHostRemoteProvider instead.
 */
package com.cyledor.cocosplay.host;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;

public class RemoteHostContentResolver extends HostContentResolver {

	public RemoteHostContentResolver(CocosPlayPluginContext context) {
		super(context);
	}

	@Override
	protected void initProvider() {
		provider = CocosPlayHostRemoteProvider.getCocosPlayHostProvider();
	}

}
