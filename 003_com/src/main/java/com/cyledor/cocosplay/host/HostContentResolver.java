/*
 * Content resolver for plugin contexts that sends every provider request to one
 * CocosPlayHostProvider, whatever authority is asked for. The constructor first resets the static
 * sContentService, then calls initProvider, which subclasses override to choose another provider
 * source.
 */
package com.cyledor.cocosplay.host;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;

public class HostContentResolver extends ContentResolver {
	
	protected CocosPlayHostProvider provider;

	public HostContentResolver(CocosPlayPluginContext context) {
		super(context);

		// initProvider runs from this constructor, so a subclass override runs before the subclass
		// constructor body.
		replaceContentService();
		initProvider();
	}

	protected void initProvider(){		
		provider = CocosPlayHostProvider.getCocosPlayHostProvider();
	}
	

	/**
	 * The authority name is ignored; stable and unstable requests both get the same
	 * IContentProvider.
	 */
	@Override
	protected IContentProvider acquireProvider(Context c, String name) {

		return provider.getIContentProvider();
	}


	@Override
	protected IContentProvider acquireUnstableProvider(Context c, String name) {
		return provider.getIContentProvider();
	}


	/**
	 * Nothing is released, and false is returned for both stable and unstable providers.
	 */
	@Override
	public boolean releaseProvider(IContentProvider provider) {
		return false;
	}


	@Override
	public boolean releaseUnstableProvider(IContentProvider icp) {
		return false;
	}


	@Override
	public void unstableProviderDied(IContentProvider icp) {
		
	}
	
	//特殊处理，替换掉ContentResolver的sContentService参数
	private void replaceContentService(){
		// sContentService is static, so the instance passed to set is ignored; the field receives
		// what ContentResolver.getContentService() returns.
		Field f = CocosPlayHostUtils.safeGetField(ContentResolver.class, "sContentService");
		if(f != null){
			f.setAccessible(true);
			try {
				f.set(this, ContentResolver.getContentService());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
