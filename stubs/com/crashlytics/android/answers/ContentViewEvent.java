// Stand-in for Crashlytics Answers' ContentViewEvent (a service that can't run here): keeps the
// fields and attributes of one event so that the Answers stand-in can log them.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

	private String contentName;
	private String contentType;
	private String contentId;
	private final Map<String, Object> customAttributes = new LinkedHashMap<String, Object>();

	public ContentViewEvent putContentName(String contentName) {
		this.contentName = contentName;
		return this;
	}

	public ContentViewEvent putContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public ContentViewEvent putContentId(String contentId) {
		this.contentId = contentId;
		return this;
	}

	public ContentViewEvent putCustomAttribute(String key, String value) {
		customAttributes.put(key, value);
		return this;
	}

	public ContentViewEvent putCustomAttribute(String key, Number value) {
		customAttributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return "{contentName=" + contentName + ", contentType=" + contentType + ", contentId=" + contentId
				+ ", customAttributes=" + customAttributes + "}";
	}
}
