/*
 * Catalog of add-on products read from parallel resource arrays, where one index selects the name,
 * description, SKU, price, download URL, assets path and icons of one product. Lookups by SKU scan
 * the first productCount entries. Enabled state is kept per SKU through AddonPrefs, and
 * buildProduct copies one index into an AddonProduct.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.io.File;

import jp.co.obraria.conannara.R;

public class AddonCatalog {
    
    /**
     * Fixed at 5 rather than read from the arrays, so every resource array must hold at least 5
     * entries or the SKU scans throw ArrayIndexOutOfBoundsException.
     */
    private final int productCount = 5;
    
    private String[] productNames;
    private int[] prices;
    private TypedArray onIcons;
    private TypedArray doneIcons;
    private String[] downloadUrls;
    private String[] assetsPaths;
    private String[] descriptions;
    private String[] skus;
    private int lastIndex = 0;
	private Context context = null;
    
	public AddonCatalog( Context context ){
		this.context = context;
	    productNames = context.getResources().getStringArray( R.array.addon_product_name );
	    descriptions = context.getResources().getStringArray( R.array.addon_product_description );
	    skus = context.getResources().getStringArray( R.array.addon_product_sku);
	    prices = context.getResources().getIntArray( R.array.addon_product_price );
		downloadUrls = context.getResources().getStringArray( R.array.addon_download_url );
		assetsPaths = context.getResources().getStringArray( R.array.addon_assets_path );
		onIcons = context.getResources().obtainTypedArray( R.array.addon_resource_id_on );
		doneIcons = context.getResources().obtainTypedArray( R.array.addon_resource_id_done );
	}
	
	public int getProductCount(){
		return productCount;
	}
	
	
	/**
	 * Returns 0 when no SKU matches, which is also the index of the first product; sku must not be
	 * null.
	 */
	public int indexOfSku( String sku ){
		for( int i = 0; i < productCount; i++ ){
			if( sku.contentEquals( skus[i]) ){
				return i;
			}
		}
		return 0;
	}
	
	public String getProductName( int index ){
		return productNames[index];
	}
	
	/**
	 * Enabling stores this product's SKU; disabling ignores index and calls
	 * AddonPrefs.clearEnabledAddons.
	 */
	public void setAddonEnabled( int index, boolean enabled ){
		String value = skus[index];
		if( enabled ){
			AddonPrefs.enableAddon(context, value);
		} else {
			AddonPrefs.clearEnabledAddons(context);
		}
	}
	
	public String getDescription( int index ){
		return descriptions[index];
	}
	
	/**
	 * With no matching SKU the result is a fresh AddonProduct with index 0, price 0 and null
	 * fields, not null.
	 */
	public AddonProduct findProduct( String sku ){
		AddonProduct product = new AddonProduct();
		
		for( int i = 0; i < productCount; i++ ){
			if( sku.contentEquals( skus[i]) ){
				product = buildProduct(i);
				break;
			}
		}
		return product;
	}
	
	public String getSku( int index ){
		return skus[index];
	}
	
	public int getPrice( int index ){
		return prices[index];
	}
	
	public String getDownloadUrl( int index ){
		return downloadUrls[index];
	}
	
	public String getAssetsPath( int index ){
		return assetsPaths[index];
	}

	/**
	 * Recycles both TypedArrays when the object is collected; nulling them keeps a later call from
	 * recycling them again.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if( onIcons != null ){
			onIcons.recycle();
			onIcons = null;
		}
		
		if( doneIcons != null ){
			doneIcons.recycle();
			doneIcons = null;
		}
	}
	
	/**
	 * Joins all path segments but the last, e.g. "a/b/c.zip" gives "a/b"; a path without a
	 * separator gives null.
	 */
	public String getFileDirectory( int index ){
		String files[] = assetsPaths[index].split( File.separator );
		String path = null;
		
		if( files.length > 1 ){
			for( int i=0; i < files.length - 1; i++ ){
				if( path == null ){
					path = files[i];
				} else {
					path = path + File.separator + files[i];
				}
			}
			
			return path;
		}
		
		return null;
	}
	
	/**
	 * Reads entry index of the addon_resource_id_done typed array.
	 */
	public Drawable getDoneIcon( int index ){
		return doneIcons.getDrawable(index);
	}
	
	public boolean isAddonEnabled( int index ){
		return AddonPrefs.isAddonEnabled(context, skus[index] );
	}
	
    public AddonProduct buildProduct( int index ){
    	AddonProduct addon = new AddonProduct();
    	addon.setIndex( index );
        addon.setName( getProductName(index) );
        addon.setPrice( getPrice(index) );
        addon.setSku( getSku(index) );
        addon.setDownloadUrl( getDownloadUrl(index) );
        addon.setAssetsPath( getAssetsPath(index) );
        addon.setDescription(getDescription(index) );
    	return addon;
    }

}
