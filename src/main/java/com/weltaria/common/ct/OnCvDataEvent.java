/*
 * CvHelper reports each request through these: loaded, failed, canceled, or fetched.
 */
package com.weltaria.common.ct;

/**
 * @Description: 数据请求的回调。afterFetchData 在取数线程，其余在主线程
 */
public interface OnCvDataEvent {
	void onDataLoaded(CvHelper cvHelper);

	void onDataError(String errMsg);

	void onDataCanceled();

	void afterFetchData();
}
