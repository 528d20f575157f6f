/*
 * Keeps two static lists of log lines, each created lazily by its getter; each create method joins
 * the list's non-null entries and then swaps in a new empty list, so every entry is returned once.
 */
package com.galviren.library.log;

import java.util.ArrayList;

public class LogContainer {
	public static ArrayList<String> logContainer;
	public static ArrayList<String> logBugTraceOnInquiryActivity;

	public static ArrayList<String> getLogContainer() {
		if (logContainer == null) {
			logContainer = new ArrayList<String>();
		}
		return logContainer;
	}

	public static ArrayList<String> getlogBugTraceOnInquiryActivity() {
		if (logBugTraceOnInquiryActivity == null) {
			logBugTraceOnInquiryActivity = new ArrayList<String>();
		}
		return logBugTraceOnInquiryActivity;
	}

	/**
	 * Each non-null entry gets a "<br>" prefix, so ["a", null, "b"] yields "<br>a<br>b" and an
	 * empty list yields an empty string.
	 */
	public static String createLog() {
		String log = "";
		for (String s : logContainer) {
			if (s != null) {
				log += "<br>" + s;
			}
		}
		logContainer = new ArrayList<String>();
		return log;
	}

	public static String createLogBugTrace() {
		String logBug = "";
		for (String sBug : logBugTraceOnInquiryActivity) {
			if (sBug != null) {
				logBug += "<br>" + sBug;
			}
		}
		logBugTraceOnInquiryActivity = new ArrayList<String>();
		return logBug;
	}

}
