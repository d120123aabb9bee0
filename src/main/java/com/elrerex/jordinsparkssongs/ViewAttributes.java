package com.elrerex.jordinsparkssongs;

/** Attribute sets that the app's own views read, in the order of their indices. */
public final class ViewAttributes {

	public static final class Styleable {
		/**
		 * 0: aspectRatio (flags width 0x1, height 0x2), 1: heightRatio, 2: parentViewId,
		 * 3: widthRatio. The ids are in ascending order, as obtainStyledAttributes needs.
		 */
		public static final int[] AspectRatioImageView = {
			R.attr.aspectRatio, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
		};
	}
}
