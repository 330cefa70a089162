/*
 * Shows a remote image in an ImageView through Universal Image Loader. Each displayImage call
 * builds a fresh configuration (thread pool, memory limits, network timeouts, debug logs), passes
 * it to init, and then starts the load with the fixed options below, so callers need no setup
 * beforehand. The disk cache under external storage is opened on the first call and reused
 * afterwards.
 */
package com.nortavo.platform.common;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public final class ImageLoaderHelper {

	/**
	 * Reassigned from ImageLoader.getInstance() on every call.
	 */
	private static ImageLoader imageLoader;

	// 磁盘缓存目录，限50MB、100个文件；只打开一次
	private static DiskCache diskCache;

	// 图片显示选项
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			// 加载中不显示占位图
			.showImageOnLoading(null)
			// URI为空时不显示图片
			.showImageForEmptyUri(null)
			// 加载失败时不显示图片
			.showImageOnFail(null)
			// 图片缩放方式
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			// 启用内存缓存
			.cacheInMemory(true)
			// 启用磁盘缓存
			.cacheOnDisk(true)
			// 考虑JPEG图片的EXIF参数（如旋转）
			.considerExifParams(true)
			.build();

	/**
	 * 显示图片
	 * @param url 图片地址
	 * @param view 显示图片的ImageView
	 * @param context 上下文
	 * @param listener 回调
	 */
	public static void displayImage(String url,ImageView view,Context context, ImageLoadingListener listener) {

		imageLoader = ImageLoader.getInstance();
		if (diskCache == null) {
			try {
				// A failed open leaves diskCache null, so the next call tries again; until then
				// the configuration is given no explicit cache.
				diskCache = new LruDiskCache(new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "cache" + File.separator + "fo"), null,
						new Md5FileNameGenerator(), 50 * 1024 * 1024, 100);
			} catch (IOException e) {
				WMLog.logError("image disk cache: " + e.getMessage());
			}
		}
		// 初始化配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
		// 内存缓存图片的最大宽高
		.memoryCacheExtraOptions(480, 800)
		// 磁盘缓存图片的最大宽高
		.diskCacheExtraOptions(480, 800, null)
		// 线程池大小
		.threadPoolSize(5)
		// 线程优先级
		.threadPriority(Thread.NORM_PRIORITY - 2)
		// 同一图片在内存中只缓存一种尺寸
		.denyCacheImageMultipleSizesInMemory()
		// 内存缓存实现
		.memoryCache(new UsingFreqLimitedMemoryCache(5 * 1024 * 1024))
		// 内存缓存大小
		.memoryCacheSize(2 * 1024 * 1024)
		// 磁盘缓存大小 50MB
		.diskCacheSize(50 * 1024 * 1024)
		// 缓存文件名使用MD5
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		// 后进先出
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		// 磁盘缓存文件数上限
		.diskCacheFileCount(100)
		// 磁盘缓存（为空时按上面的大小和文件数上限使用默认目录）
		.diskCache(diskCache)
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		// 连接超时5秒，读取超时30秒
		.imageDownloader(
				new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
		// 输出调试日志
		.writeDebugLogs().build();
		imageLoader.init(config);
		// The options passed here (memory and disk caching, no placeholders, stretched scaling)
		// are used for this load instead of the simple defaults set in the configuration.
		imageLoader.displayImage(url, view, options, listener);
	}


}
