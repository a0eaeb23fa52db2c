/*
 * Unchecked exception whose message CvHelper.loadData catches and passes on as the error text.
 */
package com.weltaria.common.utils;

/**
 * @Description: 运行时异常，消息会交给 OnCvDataEvent.onDataError
 */
public class AppRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AppRuntimeException(String msg) {
		super(msg);
	}
}
