/*
 * Plain holder for one add-on's index, name, price, SKU, download URL, assets path and
 * description, filled by AddonCatalog.buildProduct; a default instance has index 0, price 0 and
 * null strings.
 */
package jp.co.obraria.conannara.inapppurchase;

import java.io.File;

public class AddonProduct {
	private String placeholder = null;
	private int index = 0;
	private int price = 0;
	private String name = null;
	private String downloadUrl = null;
	private String assetsPath = null;
	private String sku = null;
	private String description;
	
	public int getIndex(){
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setDownloadUrl(String url) {
		this.downloadUrl = url;
	}

	public String getName() {
		return name;
	}

	public void setAssetsPath(String path) {
		this.assetsPath = path;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getAssetsPath() {
		return assetsPath;
	}

	/**
	 * アセット属性に含まれる圧縮ファイル名を返す
	 * 
	 * @return 展開するファイルのパス
	 */
	public String getFileName() {

		// assetsPath must be set first or split throws; e.g. "a/b/c.zip" gives "c.zip", while a
		// path with no separator gives null instead of the whole string.
		String files[] = assetsPath.split(File.separator);
		if (files.length > 1) {
			return files[files.length - 1];
		}

		return null;
	}

	public String getSku() {
		return sku;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription(){
		return this.description;
	}

}
