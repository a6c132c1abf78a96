package com.elnobex.eno.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio, optionally capped by an
 * ancestor view's size times a ratio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean widthRatioEnabled;
	private final boolean heightRatioEnabled;
	
	private final int relativeViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}
	
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		TypedArray styledAttrs = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioMode is a bit mask: bit 1 enables width-driven sizing, bit 2 height-driven
		// sizing, and 3 enables both.
		widthRatioEnabled = ((styledAttrs.getInt (R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
		heightRatioEnabled = ((styledAttrs.getInt (R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
		// -1 means no ancestor cap is applied.
		relativeViewId = styledAttrs.getResourceId (R.styleable.AspectRatioImageView_relativeViewId, -1);
		widthRatio = styledAttrs.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styledAttrs.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1f);
		styledAttrs.recycle ();	
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int padding_width = getPaddingLeft() + getPaddingRight();
		int padding_height = getPaddingTop() + getPaddingBottom();
		
		// By default, we'll expand to fit the max space we can... up
		// to the defined size of an extension view with the given id,
		// if applicable
		double desiredWidth = MeasureSpec.getSize (widthMeasureSpec) - padding_width;
		double desiredHeight = MeasureSpec.getSize (heightMeasureSpec) - padding_height;
		// The ancestor search runs only when an id is set and at least one ratio differs from 1.0.
		if (relativeViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			double extensionWidth = -1;
			double extensionHeight = -1;
			View extensionView = null;
			ViewParent parent = getParent ();
			// The top of the hierarchy is a ViewParent that is not a View
			while (parent instanceof View)
			{
				View view = (View) parent;
				if (view.getId () == relativeViewId)
				{
					extensionView = view;
					break;
				}	
				parent = view.getParent();										
			}
			
			if (extensionView != null)
			{
				ViewGroup.LayoutParams layoutParams = extensionView.getLayoutParams ();
				if (layoutParams != null)
				{
					// A positive fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are
					// negative, so those fall back to the last measured size, which is 0 before
					// the first layout pass.
					extensionWidth = layoutParams.width > 0 ? layoutParams.width : extensionView.getMeasuredWidth ();
					extensionHeight = layoutParams.height > 0 ? layoutParams.height : extensionView.getMeasuredHeight ();
					extensionWidth = (extensionWidth * widthRatio) - padding_width;
					extensionHeight = (extensionHeight * heightRatio) - padding_height;
					// The cap only ever shrinks the desired size, and a non-positive cap is
					// ignored. Example: ancestor 400 wide, ratio 0.5, padding 20 gives a cap of
					// 180.
					if (extensionWidth > 0 && desiredWidth > extensionWidth)
						desiredWidth = extensionWidth;
					if (extensionHeight > 0 && desiredHeight > extensionHeight)
						desiredHeight = extensionHeight;
				}
			}
		}
			
		Drawable d = getDrawable();
		if (d != null)
		{
			if (widthRatioEnabled && heightRatioEnabled)
			{
				double w = d.getIntrinsicWidth ();
				double h = d.getIntrinsicHeight ();
				if (w <= 0 || h <= 0)
				{
					// can't figure out props of the image, fall back on default measure
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Fits the drawable inside the desired box while keeping its ratio. Example:
					// 200x100 into 300x300 gives scale 1.5, so 300x150 plus padding, both EXACTLY.
					double scaleFactor = Math.min (Math.abs (desiredWidth / w), Math.abs (desiredHeight / h));
					w = (w * scaleFactor) + 0.5; // round to nearest
					h = (h * scaleFactor) + 0.5;
					super.onMeasure
					(
						MeasureSpec.makeMeasureSpec ((int) w + padding_width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec ((int) h + padding_height, MeasureSpec.EXACTLY)
					);
				}
			}
			else if (widthRatioEnabled)
			{
				double w = d.getIntrinsicWidth ();
				if (w <= 0)
				{
					// can't figure out props of the image, fall back on default measure
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double h = d.getIntrinsicHeight ();
					// The width spec is passed through unchanged and only the height is derived.
					// Example: 200x100 drawable, desiredWidth 400, gives h = 200.
					h = (h * desiredWidth / w) + 0.5; // round to nearest
					super.onMeasure
					(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec ((int) h + padding_height, MeasureSpec.EXACTLY)
					);
				}
			}
			else if (heightRatioEnabled)
			{
				double h = d.getIntrinsicHeight ();
				if (h <= 0)
				{
					// can't figure out props of the image, fall back on default measure
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					double w = d.getIntrinsicWidth ();
					// The height spec is passed through unchanged and only the width is derived
					// from desiredHeight.
					w = (w * desiredHeight / h) + 0.5; // round to nearest
					super.onMeasure
					(
						MeasureSpec.makeMeasureSpec ((int) w + padding_width, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				}
			}
			else
				super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	}
}
