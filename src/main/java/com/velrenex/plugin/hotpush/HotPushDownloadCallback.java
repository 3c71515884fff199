/*
 * Handles the outcome of one file download, reported as a result string, and shares its state with
 * the caller through the latch, flags and counter passed in. On "ok" it increments the HotPush
 * total, marks the download successful and releases the latch. On any other result it counts a
 * retry, and on the third failure it clears the all-success flag and releases the latch so a
 * waiting caller is not blocked.
 */
package com.velrenex.plugin.hotpush;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class HotPushDownloadCallback extends CallbackResult {
	private String downloadUrl;
	private String saveFilePath;
	private CountDownLatch latch;
	private AtomicBoolean downloadSuccess;
	private AtomicInteger retryCount;
	private AtomicBoolean allSuccess;
	private final HotPush hotPush;

	HotPushDownloadCallback(HotPush hotPush, CountDownLatch latch, AtomicBoolean downloadSuccess, AtomicInteger retryCount, AtomicBoolean allSuccess, String downloadUrl, String saveFilePath) {
		this.hotPush = hotPush;
		this.latch = latch;
		this.downloadSuccess = downloadSuccess;
		this.retryCount = retryCount;
		this.allSuccess = allSuccess;
		this.downloadUrl = downloadUrl;
		this.saveFilePath = saveFilePath;
	}

	@Override
	public void result(String result) {
		if (result.equals("ok")) {
			this.hotPush.totalNum = this.hotPush.totalNum + 1;
			downloadSuccess.set(true);
			latch.countDown();
		} else {
			System.out.println("file download err!!!!!! --> " + result);
			retryCount.incrementAndGet();
			System.out.println("重新下载，当前重试次数 --> （到第四次后不再下载）" + retryCount.get());
			// Only exactly three releases the latch: failures one and two only log, and a fourth
			// failure makes the count 4 and skips this branch.
			if(retryCount.get() == 3) {
				allSuccess.set(false);
				System.out.println("该文件多次下载失败!!!! -->" + downloadUrl);
				System.out.println("saveFilePath -->" + saveFilePath);
				latch.countDown();
			}

		}
	}
}
