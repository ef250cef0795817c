/*
 * MapView subclass that, on every touch dispatched to it, asks its direct parent not to intercept
 * touch events, so an enclosing scroll view leaves map drags to the map; the constructors only
 * pass their arguments to MapView.
 */
package org.soldavio.strikecom.screen.view.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * 投稿画面でスクロールビューの中にMapViewが入るため、設定する MapViewをラップして ScrollViewが出てこないように
 * MapViewの上で指で触った場合は スクロールビューのスクロールは一時止めます。
 */
public class PostMapView extends MapView {

	// コンストラクタたち
	public PostMapView(Context context) {
		super(context);
	}

	public PostMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PostMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}

	/**
	 * Requested on every event, not once, because ViewGroup clears this request when a new gesture
	 * starts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		//マップの上で指を触れていたらスクロールせずに スクロールビューの範囲を超えても画面が動かないようにする。
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(event);
	}

}
