package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction of
 * a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectRatio is a bit mask: 0x1 derives height from width, 0x2 derives width from height,
		// and both together fit the drawable inside the available room.
		useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 0x1) == 0x1; 
		useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 0x2) == 0x2; 

		// No id means no ancestor, and the ratios default to 1.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		double maxReqWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxReqHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// If we have the ID of an ancestor view and either width or height ratio is non-1,
		// then use that ancestor's dimensions (scaled by the ratios) to limit our own size.
		
		if( parentViewId != View.NO_ID ) {
			// With both ratios exactly 1 the ancestor is never searched, even if an id is set.
			if( widthRatio != 1 || heightRatio != 1 ) {
				View parentView = (View)getParent();
				
				View searchView = parentView;
				
				// Starts at the direct parent, never this view, and stops at the first id match.
				while( searchView != null ) {
					if( searchView.getId() == parentViewId ) {
						// Found 'parent' view
						ViewGroup.LayoutParams layoutParams = searchView.getLayoutParams(); 
						
						if( layoutParams != null ) {
							// Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20
							// give a width limit of 480.
							double calculatedMaxWidth;
							double calculatedMaxHeight;
							
							// If we've been defined explicitly rather than relative to our parent, use the explicitly-defined
							// width or height.
							if( layoutParams.width > 0 ) {
								calculatedMaxWidth = layoutParams.width * widthRatio - horizontalPadding;
							} else {
								calculatedMaxWidth = searchView.getMeasuredWidth() * widthRatio - horizontalPadding;
							}
							
							if( layoutParams.height > 0 ) {
								calculatedMaxHeight = layoutParams.height * heightRatio - verticalPadding;
							} else {
								calculatedMaxHeight = searchView.getMeasuredHeight() * heightRatio - verticalPadding;
							}

							// Limits of 0 or less, as from an unmeasured ancestor, are ignored; a
							// limit can only lower the spec size.
							if( calculatedMaxWidth > 0 ) {								
								if( maxReqWidth > calculatedMaxWidth ) {
									maxReqWidth = calculatedMaxWidth;
								}
							}
							
							if( calculatedMaxHeight > 0 ) {								
								if( maxReqHeight > calculatedMaxHeight ) {
									maxReqHeight = calculatedMaxHeight;
								}
							}
						}
						
						break;
					} else {
						// Not this view; move to parent (if it is a view: the root's parent is not)
						if( searchView.getParent() instanceof View ) {
							searchView = (View)searchView.getParent();
						} else {
							searchView = null;
						}
					}					
				}
			}
		}
				
		Drawable drawable = getDrawable();

		if( drawable != null ) {
			// We're interested in the aspect ratio
			if( useWidthRatio && useHeightRatio ) {
				int drawableWidth = drawable.getIntrinsicWidth();
				int drawableHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1 and get default measuring.
				if( drawableWidth > 0 && drawableHeight > 0 ) {
	                double widthRatio = Math.abs(maxReqWidth / drawableWidth);
	                double heightRatio = Math.abs(maxReqHeight / drawableHeight);
	                
	                // Choose the scale that results in a size that's guaranteed to fit in both dimensions
	                double scale = Math.min(widthRatio, heightRatio);
	                
	                // Example: a 200×100 drawable in 480×300 of room gives scale min(2.4, 3) =
	                // 2.4, so 480×240 plus padding; adding 0.5 rounds to nearest.
	                int idealWidth = (int)(drawableWidth * scale + 0.5);
	                int idealHeight = (int)(drawableHeight * scale + 0.5);
	
	                super.onMeasure(MeasureSpec.makeMeasureSpec(idealWidth + horizontalPadding, MeasureSpec.EXACTLY),
	                		MeasureSpec.makeMeasureSpec(idealHeight + verticalPadding, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}								
			} else if( useWidthRatio ) {
	            int drawableWidth = drawable.getIntrinsicWidth();
	            if( drawableWidth > 0 ) {
	                int drawableHeight = drawable.getIntrinsicHeight();
	                	                
	                // Width spec is kept and height is forced: 480 px of room and a 200×100
	                // drawable give 240 px plus vertical padding.
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxReqWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
	                return;
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }
	        } else if( useHeightRatio ) {
	            int drawableHeight = drawable.getIntrinsicHeight();
	            if( drawableHeight > 0 ) {
	                int drawableWidth = drawable.getIntrinsicWidth();
	                
	                // Mirror case: the height spec is kept and the width is forced from
	                // maxReqHeight.
	                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxReqHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	                return;
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }
	        } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}		
	}
}
