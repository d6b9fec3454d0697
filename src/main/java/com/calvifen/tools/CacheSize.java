/*
 * Fixed set of named size categories; the constants carry no data.
 */
package com.calvifen.tools;

public enum CacheSize {
	MINI, SMALL, MEDIUM, BIG, NOTHUMB, LARGE, CAST, RAW,
	KTINY, KSMALL, KMEDIUM, KMEDIUM_LARGE, KLARGE, KXLARGE, KHUGE
}
