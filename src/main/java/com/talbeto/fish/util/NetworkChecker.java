/*
 * Checks network reachability by running the shell ping command against a fixed host on a timer,
 * and reports each result to the Handler given at construction. ping turns the exit code and reply
 * times into a status code. PingTask runs it off the main thread and sends message 2 for reachable
 * or 1 for every other status. The two start methods keep at most one repeating timer alive.
 */
package com.talbeto.fish.util;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkChecker {

	private Handler handler;
	private Timer shortTimer;
	private Timer longTimer;

	public NetworkChecker(Handler hd) {
		handler = hd;
	}

	private int ping(String url) {
		int status = 0;
		try {
			// -c 3 asks for three echo requests, and -w 6 caps the whole run at six seconds.
			Process p = Runtime.getRuntime().exec("ping -c 3 -w 6 " + url);

			int s = p.waitFor();
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			in.close();
			p.destroy();

			LogUtils.error("buffer.toString() = " + buffer.toString());
			Float time = 0F;
			int replies = 0;
			for (String tmp : buffer.toString().split(" ")) {
				// Reply lines carry tokens like "time=23.4". The text after the last "=" is
				// summed, so replies of 20, 30 and 40 give an average of 30.
				if (tmp.contains("time=")) {
					tmp = tmp.substring(tmp.lastIndexOf("=") + 1);
					time += Float.parseFloat(tmp);
					replies++;
				}
			}
			// The average of the replies that came back; with none there is no average to judge.
			if (replies > 0) {
				time = time / replies;
			}
			LogUtils.error("aveTime = " + time);
			LogUtils.error("status = " + s);
			// Status 1 means exit code 0 and an average under 4000. Status 3 means exit 0 but an
			// average of 4000 or more. Status 2 means a non-zero exit, and 0 means an exception
			// occurred.
			if (s == 0) {
				if (time >= 4000) {
					status = 3;
				} else {
					// 正常
					status = 1;
				}
			} else {
				status = 2;
			}
		} catch (Exception e) {
			status = 0;
			e.printStackTrace();
		}
		return status;
	}

	private class PingTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return ping("www.baidu.com");
		}

		@Override
		protected void onPostExecute(Integer s) {
			super.onPostExecute(s);
			switch (s.intValue()) {
			case 2: // 无连接
				handler.sendEmptyMessage(1);
				break;
			case 3: // 延时>=4000 超时
				handler.sendEmptyMessage(1);
				break;
			case 0: // 未知错误
				handler.sendEmptyMessage(1);
				break;
			case 1:
				handler.sendEmptyMessage(2);
				break;
			default:
				break;
			}

		}
	}

	private class PeriodicPingTask extends TimerTask {

		@Override
		public void run() {
			// A new AsyncTask is made on each tick because one AsyncTask instance can run only
			// once.
			new PingTask().execute();

		}

	}

	public void startLongCheck() {
		// start 30s task
		if (shortTimer != null) {
			shortTimer.cancel();
			shortTimer.purge();
			shortTimer = null;
		}
		if (longTimer == null) {
			longTimer = new Timer();
			// A delay of 0 runs the first check at once. Calling this again while the long timer
			// exists changes nothing, and switching modes cancels the other timer first.
			longTimer.schedule(new PeriodicPingTask(), 0, 30 * 1000);
		}
	}

	public void startShortCheck() {
		// start 5s task
		if (longTimer != null) {
			longTimer.cancel();
			longTimer.purge();
			longTimer = null;
		}
		if (shortTimer == null) {
			shortTimer = new Timer();
			shortTimer.schedule(new PeriodicPingTask(), 0, 5 * 1000);
		}

	}

	public void stopChecks() {
		if (longTimer != null) {
			longTimer.cancel();
			longTimer.purge();
			longTimer = null;
		}
		if (shortTimer != null) {
			shortTimer.cancel();
			shortTimer.purge();
			shortTimer = null;
		}
	}
}
