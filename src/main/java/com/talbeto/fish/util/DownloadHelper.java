/*
 * Drives an on-screen download progress display and starts DownloadService once per video. A
 * screen calls showProgress to bind its bar and text, callers pass FileBean values to
 * updateProgress, and releaseProgress clears the bindings.
 */
package com.talbeto.fish.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeto.fish.R;
import com.talbeto.fish.base.BaseActivity;
import com.talbeto.fish.data.FileBean;
import com.talbeto.fish.data.VideoInfo;
import com.talbeto.fish.service.DownloadService;
import com.talbeto.fish.widget.progressbar.SaundProgressBar;

import java.io.File;
import java.util.List;

/**
 * Keeps the progress views in static fields, so showProgress must run on the current screen before
 * updateProgress; releaseProgress drops them when that screen is destroyed, and updates with no views
 * shown are skipped.
 */
public class DownloadHelper extends BaseActivity {

	/**
	 * 下载进度条
	 */
	private static SaundProgressBar progressBar;
	private static TextView progressText;
	
	/**
	 * 显示下载进度
	 * @param context
	 */
	public static void showProgress(Activity context) {
		// The current layout must contain rl_progress, tv_progress and pb_download. Otherwise
		// findViewById returns null and the calls made on it throw.
		RelativeLayout rlDownload = context.findViewById(R.id.rl_progress);
		rlDownload.setVisibility(View.VISIBLE);
		progressBar = createProgressBar(context);
		progressText = rlDownload.findViewById(R.id.tv_progress);
		progressText.setText("0%");
	}

	public static void startDownloads(final Activity context, List<VideoInfo> videoList) {	
		if (null == videoList || videoList.isEmpty()) {
			return;

		}
		// Every request gets the first video's local path, so all videos in one call are sent to
		// the same path.
		String path=videoList.get(0).getLocalPath();
		LogUtils.error("---path--"+path);
		for (VideoInfo videoInfo : videoList) {
	           Intent intent = new Intent(context, DownloadService.class );
	           
	            intent.putExtra("name", videoInfo.getVideoName());
	            intent.putExtra("url", videoInfo.getVideoURL());
	            intent.putExtra("path", path);
	            // Each video gets its own service start, carrying name, url and path extras.
	            context.startService(intent);
		}
	}
	public static  void updateProgress(FileBean bean){
		  if (progressBar == null) return;
		  Log.e("tag","当前进度为："+bean.getFinished()+"/"+bean.getLength());
		  // The percent is finished divided by length as a float, times 100, then truncated: 50 of
		  // 200 gives 25. The same value feeds both the bar and the text.
		  progressBar.setProgress((int) ((float)bean.getFinished() /bean.getLength()  *100));
			progressText.setText((int) ((float)bean.getFinished() /bean.getLength()  *100)+"%");
	}

	
	/**
	 * 界面销毁时释放下载进度条
	 */
	public static void releaseProgress() {
		progressBar = null;
		progressText = null;
	}

	private static SaundProgressBar createProgressBar(Activity mContext) {

        SaundProgressBar pb = mContext.findViewById(R.id.pb_download);
        // A max of 100 matches the percent scale that updateProgress computes.
        pb.setMax(100);
        pb.setProgress(0);
        return pb;

	}

	
	public interface DownloadCallback {
		/** 开始下载 */
		public void onStart();

		/** 下载进度 */
		public void onProgress(int percent);

		/** 下载结束 */
		public void onComplete(File path);
		
		/** 下载失败 */
		public void onError(String err);
	}
}
