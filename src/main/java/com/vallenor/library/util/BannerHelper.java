package com.vallenor.library.util;

import com.vallenor.library.LibAbstractActivity;

/**
 * Stand-in for the ad banner helper: the ad service is not rebuilt here, so it shows no banner.
 */
public class BannerHelper {

	public BannerHelper(LibAbstractActivity activity) {
	}
}
