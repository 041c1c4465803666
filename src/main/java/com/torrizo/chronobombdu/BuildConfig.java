package com.torrizo.chronobombdu;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
