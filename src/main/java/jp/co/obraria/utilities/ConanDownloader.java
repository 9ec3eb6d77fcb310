/*
 * Downloads an add-on package with the system DownloadManager into the app's external Downloads
 * folder, then unpacks it as a zip. downloadItem looks the SKU up in AddonCatalog and enqueues the
 * request. DownloadCompleteReceiver, active only between registerCompletionReceiver and
 * unregisterCompletionReceiver, clears downloading and passes currentItem to the listener, after
 * which extractZip can be called. When the debug skip-unzip resource flag is true, an existing
 * file is reused without downloading and extractZip reports success without unpacking.
 */
package jp.co.obraria.utilities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.obraria.conannara.R;
import jp.co.obraria.conannara.inapppurchase.AddonCatalog;
import jp.co.obraria.conannara.inapppurchase.AddonProduct;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ConanDownloader {

	private final String zipPassword = "zipPass";
	private final String userAgent = "conandlc";
	
	private boolean skipUnzip = false;
	
	private boolean shouldDownload = true;

	/**
	 * listener, currentItem and downloading are package-private because DownloadCompleteReceiver
	 * reads or writes them.
	 */
	DownloadListener listener = null;
	
	private final String logTag = "ConanDownloadManager";
	
	private Context context = null;
	private AddonCatalog catalog = null;
	AddonProduct currentItem = null;
	
	boolean downloading = false;

	private BroadcastReceiver completionReceiver;
	private DownloadManager downloadManager = null;

	public ConanDownloader(Context context) {
		completionReceiver = new DownloadCompleteReceiver(this);

		this.context = context;
		this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
		this.catalog = new AddonCatalog(this.context);
		
		this.skipUnzip = context.getResources().getBoolean(R.bool.debug_skip_unzip);
	}

	/**
	 * In skip mode with the file already present, nothing is enqueued and the listener is called
	 * at once. Otherwise any old copy is deleted so the new download lands on the same file name.
	 */
	private void startDownload(AddonProduct item) {
		Uri uri = Uri.parse(item.getDownloadUrl());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		DebugLog.d(logTag, "URI from: " + uri.toString());

		// Wi-Fi or mobile data may be used, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);

		// ダウンロード設定：
		request.setTitle(item.getName());
		request.setDescription(item.getDescription());
		
		File filepath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
		filepath.mkdirs();
		
		DebugLog.d(logTag, "filepath: " + filepath.getPath());

		File dlFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), (item.getFileName()));

		shouldDownload = true;

		// 既にダウンロード済みのファイルが存在する場合の処理
		if(dlFile.isFile() && dlFile.exists()){
			if(skipUnzip){
				DebugLog.d(logTag, "Download file cache is enabled ! " + item.getFileName() + " is exist.");
				shouldDownload = false;
			} else {
				DebugLog.d(logTag, "Downloaded file is deleted.");
				
				dlFile.delete();
			}
		} else {
			DebugLog.d(logTag, "Target file has never been downloaded before.");
		}
		
		DebugLog.d(logTag, "downloadFilename path=" + dlFile.getPath());

		request.setDestinationUri(Uri.fromFile(dlFile));
		DebugLog.d(logTag, "Download: " + dlFile.getAbsolutePath());

		// MimeTypeを設定する。
		request.setMimeType("application/octet-stream");
		request.addRequestHeader("User-Agent", userAgent);
		
		// Hidden from the system Downloads UI; completion is seen only through the broadcast
		// receiver.
		request.setVisibleInDownloadsUi(false);

		if(shouldDownload){
			// ダウンロード開始： ( : ダウンロード処理(IDを返す))
			long dlid = downloadManager.enqueue(request);
			DebugLog.d(logTag, "Start download ... (ID:" + dlid + ")");
			
			downloading = true;
		} else {
			if(listener != null){
				DebugLog.d(logTag, "Psudo download finish for debug.");
				listener.onDownloadFinished(currentItem);
			}
		}
	}

	/**
	 * Must be called before a download so completion reaches the listener; it pairs with
	 * unregisterCompletionReceiver.
	 */
	public void registerCompletionReceiver() {
		IntentFilter comFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(completionReceiver, comFilter);
	}

	public void downloadItem(String sku) {
		// A null catalog or SKU is ignored and currentItem keeps its old value.
		if (catalog == null || sku == null) {
			return;
		}

		currentItem = catalog.findProduct(sku);
		startDownload(currentItem);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only after a full extraction, or in skip mode once the file exists. It returns
	 * false for a null item, a missing file, a zip or I/O error, or any entry that would land
	 * outside the target folder.
	 */
	public boolean extractZip(AddonProduct item) {
		boolean result = false;
		if(item == null){
			return result;
		}
		
		File zipPath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getFileName());
		DebugLog.d(logTag, "zipFilePath : " + zipPath.getPath());

		// ダウンロード済みじゃない時は処理しない
		if(!zipPath.isFile()){
			DebugLog.d(logTag, "ダウンロードしたファイルがありません : " + zipPath.getPath());
		}
		else {
			//解凍先を作成しておく
			File extractPath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + item.getAssetsPath());
			File folder = new File(extractPath.getParent());

			//ファイル名を拡張子で分割する
			String fileName[] = item.getFileName().split("\\.");
			
			if(fileName != null && fileName.length > 1){
				
				//既存のフォルダを終了時に削除するよう指定する
				String deletePath = folder.getPath() + "/" + fileName[0];
				DebugLog.d(logTag, "フォルダを削除しました" + deletePath);
				
				File deleteFolder = new File(deletePath);
				// deleteOnExit only schedules removal for when the VM exits; nothing is removed
				// here.
				deleteFolder.deleteOnExit();
			}
			folder.mkdirs();
			DebugLog.d(logTag, "解凍先フォルダを作成しました" + folder.getPath());
			
			if(!skipUnzip){
				System.gc();
				
				try {
					ZipFile zfile = new ZipFile(zipPath.getAbsolutePath());
	
					// The password is set only when the archive reports encryption.
					if (zfile.isEncrypted()) {
						zfile.setPassword(zipPassword);
					}
	
					// Every entry is checked before anything is written, so a single bad entry
					// stops the whole extraction with no files unpacked.
					boolean entriesValid = true;
					List headers = zfile.getFileHeaders();
					if (headers != null) {
						for (Object header : headers) {
							if (!isInsideFolder(folder, ((FileHeader) header).getFileName())) {
								DebugLog.d(logTag, "解凍先フォルダ外のエントリがあります : " + ((FileHeader) header).getFileName());
								entriesValid = false;
								break;
							}
						}
					}
	
					if (entriesValid) {
						zfile.extractAll(folder.getAbsolutePath());
						result = true;
					}
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				result = true;
			}
		}
		
		return result;
	}

	public void unregisterCompletionReceiver() {
		// Throws IllegalArgumentException if the receiver is not currently registered.
		context.unregisterReceiver(completionReceiver);
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. With base /d/pack, the entry
	 * "../x" resolves to /d/x and is rejected. The separator suffix keeps /d/pack2 from passing as
	 * inside /d/pack. An IOException here falls into the caller's catch, and extractZip returns
	 * false.
	 */
	private static boolean isInsideFolder(File base, String entryName) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
}
