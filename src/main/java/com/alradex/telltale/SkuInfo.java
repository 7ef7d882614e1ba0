/*
 * Static per-SKU map used under the class lock; an unknown SKU gets a new unstored object with
 * both flags false, kept only once passed to AddSkuInfo.
 */
package com.alradex.telltale;

import java.util.HashMap;
import java.util.Map;

/** What the store says of one SKU; the game engine reads it. */
public class SkuInfo
{
	private static final Map<String, SkuInfo> sSkuInfos = new HashMap<String, SkuInfo>();

	public String sku;
	public boolean enabled;
	public boolean purchased;

	public static synchronized SkuInfo GetSkuInfo(String sku)
	{
		SkuInfo si = sSkuInfos.get(sku);
		if( si == null )
		{
			si = new SkuInfo();
			si.sku = sku;
		}
		return si;
	}

	public static synchronized void AddSkuInfo(SkuInfo si)
	{
		sSkuInfos.put(si.sku, si);
	}
}
