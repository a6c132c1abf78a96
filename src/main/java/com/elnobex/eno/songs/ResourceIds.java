package com.elnobex.eno.songs;

/**
 * Resource ids that the views read, by the name of what they belong to.
 */
final class ResourceIds
{
	static final class Styleable
	{
		// Indices: 0 aspectRatioMode, 1 heightRatio, 2 relativeViewId, 3 widthRatio.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
