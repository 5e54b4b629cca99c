/*
 * Draws a list of PoiItem markers onto a MapView and opens an info window over a tapped one.
 * attachToMap must run first: it stores the MapView, builds the built-in info-window view and
 * picks and anchors the marker drawable, which draw, the hit test and showInfoWindow then read. A
 * tap flows from onTap(GeoPoint, MapView) through handleTap and hitTestIndex to onTap(int), which
 * calls showInfoWindow. showInfoWindow fills the built-in window or takes an adapter's view and
 * places it on the MapView at the POI's coordinate. focusIndex tracks the open window; setPoiItems
 * and closeInfoWindow reset it.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.search.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Poi图层类，用于显示地图事务点(Point of Interest)的绘制图层类. PoiOverlay可绘制一组PoiItem.
 * PoiOverlay还可以帮助响应Poi的点击事件，并显示Poi的信息所在的信息窗口(InfoWindow).
 * 如果要使用PoiOverlay绘制标注图层，请定义一个类并继承PoiOverlay类，覆盖onTap实现相应地图标注的的点击响应.
 * 
 * 
 */
public class PoiOverlay extends Overlay {
	/**
	 * 
	 * 用户定制标注在信息窗口的样式
	 * 
	 * 
	 */
	public interface CustomInfoWindowAdapter {
		/**
		 * 
		 * 用户可以用这个方法定制标注锚点信息窗口布局，返回一个非null的信息窗口视图对象后，PoiOverlay会依据标注的长宽信息，
		 * 调用定制的getInfowindowLayoutOutParameter方法定制信息窗口的显示位置.
		 * 
		 * @see CustomInfoWindowAdapter#getInfowindowLayoutOutParameter(GeoPoint,
		 *      int, int)
		 * 
		 * 
		 * @param item
		 *            标注点PoiItem
		 * @return 返回一个View信息窗口视图对象,返回null表示不显示信息窗口
		 */
		View getInfoWindowView(final PoiItem item);

		/**
		 * 
		 * 用户可以用这个方法定制标注锚点信息窗口布局,在该方法中，需要返回一个定制的MapView.LayoutParams布局参数以定制信息窗口的显示位置.
		 * 
		 * @param ptrItem
		 *            标注锚点GeoPoint坐标
		 * @param iWinSpan
		 *            图层中Poi标注Marker的宽度
		 * @param iHightSpan
		 *            图层中Poi标注Marker的高度
		 * 
		 * @return LayoutParams 用户定制的布局参数
		 * 
		 */
		public abstract MapView.LayoutParams getInfowindowLayoutOutParameter(
				final GeoPoint ptrItem, final int iWinSpan,
				final int iHightSpan);
	}

	/**
	 * Marker drawn for every item. Its bounds are relative to the anchor pixel (0,0), so the same
	 * rectangle is both the drawn image and the hit area in isItemHit.
	 */
	Drawable marker;
	/**
	 * PoiOverlay的构造函数
	 * 
	 */
	public PoiOverlay() {
		super();
	}

	/**
	 * PoiOverlay的构造函数
	 * 
	 * @param defaultMarker
	 *            标注的响应点图标
	 * 
	 */
	public PoiOverlay(Drawable defaultMarker) {
		super();
		marker = defaultMarker;
	}

	/**
	 * Index into poiItems of the item whose window is open, or -1 for none.
	 */
	private int focusIndex = -1;

	/**
	 * Stays null until setPoiItems receives a non-null list, so every reader checks for null
	 * first.
	 */
	private ArrayList<PoiItem> poiItems = null;
	/**
	 * The title and snippet TextViews get these ids in createInfoWindowView, and fillInfoWindow
	 * finds them again by them.
	 */
	final int titleViewId = 1000;
	private final int snippetViewId = 1001;
	/**
	 * Built-in window, rebuilt by each attachToMap call and used whenever no adapter is set.
	 */
	ViewGroup infoWindowContainer = null;
	/**
	 * The view last placed in the MapView as the window: either infoWindowContainer or the
	 * adapter's view.
	 */
	private View infoWindowView = null;
	private CustomInfoWindowAdapter infoWindowAdapter = null;
	MapView mapView = null;

	private boolean animationEnabled = true;

	/**
	 * With no marker supplied, loads a bundled bitmap chosen by display size. The bounds are then
	 * set so the image's bottom centre sits on the anchor.
	 */
	void attachToMap(final MapView map) {
		mapView = map;
		if (mapView == null)
			return;

		infoWindowContainer = createInfoWindowView(mapView.getContext());
		if (marker == null) {
			String strItemOverlayDefaultName = "marker_small.png";
			if (MapResourceUtil.isLargeDisplay())
				strItemOverlayDefaultName = "marker_big.png";
			marker = loadDrawable(mapView.getContext(),
					strItemOverlayDefaultName);
		}

		if (marker == null) {
			throw new IllegalArgumentException("the drawable can not be null!");
		}
		alignBoundsAboveAnchor(marker);
	}

	/**
	 * Throws IllegalArgumentException rather than returning null when the bundled bitmap cannot be
	 * loaded.
	 */
	BitmapDrawable loadDrawable(final Context mContext, final String strImgName) {
		Bitmap bitmapDefault = MapResourceUtil.loadBitmap(
				mContext, strImgName);
		if (bitmapDefault == null) {
			throw new IllegalArgumentException(strImgName
					+ " is missing in tencent mapsdk!");
		}
		return new BitmapDrawable(mContext.getResources(),
				bitmapDefault);
	}

	/**
	 * Centres the drawable on the anchor: a 20x14 image gets bounds (-10,-7,10,7).
	 */
	void centerDrawableBounds(final Drawable drawableInit) {
		if (drawableInit == null)
			return;
		drawableInit.setBounds(0, 0, drawableInit.getIntrinsicWidth(),
				drawableInit.getIntrinsicHeight());
		Rect rect = drawableInit.getBounds();
		int w = rect.width() / 2;
		int h = rect.height() / 2;
		drawableInit.setBounds(-w, -h, w, h);
	}

	/**
	 * Puts the drawable above the anchor with its bottom edge centred on it: a 20x30 image gets
	 * bounds (-10,-30,10,0).
	 */
	void alignBoundsAboveAnchor(final Drawable drawableInit) {
		if (drawableInit == null)
			return;

		drawableInit.setBounds(0, 0, drawableInit.getIntrinsicWidth(),
				drawableInit.getIntrinsicHeight());
		Rect rect = drawableInit.getBounds();
		int w = rect.width() / 2;
		int ytop = -rect.height();
		int ydown = 0;
		drawableInit.setBounds(-w, ytop, w, ydown);
	}

	/**
	 * 配置整个地图的Poi叠加物数据
	 * 
	 * @param poilist
	 *            Poi叠加物，相关数据由search模块提供
	 */
	public void setPoiItems(List<PoiItem> poilist) {
		// Any focus refers to the old list, so it is dropped before the items change.
		focusIndex = -1;
		// The list is emptied in place, so a null or empty poilist leaves the overlay with no
		// items.
		if (poiItems != null)
			poiItems.clear();

		if (poilist == null)
			return;

		if (poiItems == null)
			poiItems = new ArrayList<PoiItem>();
		int iSize = poilist.size();
		if (iSize <= 0)
			return;
		// Only the references are copied into the overlay's own list, so later adds or removes on
		// poilist do not change what is drawn.
		poiItems.addAll(poilist);
	}

	/**
	 * 返回当前被点击选中的Poi信息
	 * 
	 * @return 当前Poi的信息
	 */
	public PoiItem getFocus() {
		if (focusIndex < 0)
			return null;
		if (poiItems == null)
			return null;
		int iSzie = poiItems.size();
		if (iSzie == 0)
			return null;
		// focusIndex is reset by setPoiItems, but a bounds check still guards it. Out of range,
		// this returns null.
		if (focusIndex < iSzie) {
			return poiItems.get(focusIndex);
		}
		return null;
	}

	/**
	 * Returns true only when a marker was hit and onTap(int) handled it.
	 */
	@Override
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		return handleTap(p, mapView);
	}

	/**
	 * A tap on no item closes any open info window.
	 */
	@Override
	public void onEmptyTap(final GeoPoint pt) {
		super.onEmptyTap(pt);
		closeInfoWindow();
	}

	/**
	 * 响应某个Poi叠加物被点击的回调方法，可在派生类中据点击响应信息具体实现。
	 * 
	 * @param index
	 *            被点击的Poi的index号
	 * @return 如果点击有效，返回true
	 */
	protected boolean onTap(final int index) {
		// Tapping the focused item again neither re-adds nor re-centres its window.
		if (index != focusIndex) {
			showInfoWindow(index);
		}
		focusIndex = index;
		return true; // we handled the tap
	}

	/**
	 * Closes the window while infoWindowView is still set. clearState then nulls it; in the
	 * reverse order, closeInfoWindow would return early and leave the window attached.
	 */
	@Override
	protected void onRemoveOverlay() {
		super.onRemoveOverlay();
		closeInfoWindow();
		clearState();
	}

	/**
	 * PoiOverlay地图标注移动到信息窗口中央位置动画显示与否的设置开关(默认是允许动画)
	 * 
	 * @param boEnable
	 *            true标识允许，false表示不允许
	 */
	public void setAnimationEnable(boolean boEnable) {
		animationEnabled = boEnable;
	}

	/**
	 * 关闭当前已经打开的锚点信息窗口
	 */
	public void closeInfoWindow() {
		// Does nothing, focusIndex included, unless the window view is currently a child of the
		// MapView.
		if (infoWindowView == null)
			return;

		if (mapView == null)
			return;

		if (mapView.indexOfChild(infoWindowView) < 0)
			return;

		focusIndex = -1;

		mapView.removeView(infoWindowView);
		mapView.requestLayout();
	}

	/**
	 * Anchors the window's bottom centre at the POI with a vertical offset of minus the marker
	 * height. This matches the bounds from alignBoundsAboveAnchor.
	 */
	protected MapView.LayoutParams getInfoWindowDefaultLayoutParameter(
			GeoPoint poiPoint, final int markerWidth, final int markerHight) {
		MapView.LayoutParams mapParameter = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, poiPoint, 0, -markerHight,
				Gravity.BOTTOM | Gravity.CENTER);
		return mapParameter;
	}

	/**
	 * 显示指定标注点信息窗口，该方法可以被用户重载。
	 * 
	 * @param iIndex
	 *            标注的index
	 */
	public void showInfoWindow(final int iIndex) {
		// Negative or out-of-range indexes and null items are ignored.
		if (iIndex < 0)
			return;
		if (poiItems == null)
			return;
		int iSize = poiItems.size();
		if (iSize <= 0 || iIndex >= iSize)
			return;

		PoiItem itemShow = poiItems.get(iIndex);
		if (itemShow == null)
			return;

		if (infoWindowAdapter != null) {
			View newView = infoWindowAdapter.getInfoWindowView(itemShow);
			// The old view is detached only when it is a different object still in the MapView. An
			// adapter that reuses one view just has it laid out again.
			if (infoWindowView != null && infoWindowView != newView
					&& mapView != null
					&& mapView.indexOfChild(infoWindowView) >= 0)
				mapView.removeView(infoWindowView);
			infoWindowView = newView;
		} else {
			// infoWindowContainer is null when its background could not be loaded; fillInfoWindow
			// then returns and no window is shown.
			fillInfoWindow(itemShow);
			infoWindowView = infoWindowContainer;
		}

		// A null view, from the adapter or a missing built-in window, means no window is shown.
		if (infoWindowView == null)
			return;

		GeoPoint geoPt = itemShow.point;
		// The marker's intrinsic size, not its shifted bounds, is passed to the layout-parameter
		// methods.
		int iHighSpan = marker.getIntrinsicHeight();
		int iWithSpan = marker.getIntrinsicWidth();
		MapView.LayoutParams mapParameter = null;

		if (infoWindowAdapter != null)
			mapParameter = infoWindowAdapter
					.getInfowindowLayoutOutParameter(geoPt, iWithSpan,
							iHighSpan);
		else
			mapParameter = getInfoWindowDefaultLayoutParameter(geoPt, iWithSpan, iHighSpan);

		// Adds the view on first show and afterwards only moves it, so the same view is never
		// added twice.
		if (mapView.indexOfChild(infoWindowView) < 0)
			mapView.addView(infoWindowView, mapParameter);
		else
			mapView.updateViewLayout(infoWindowView, mapParameter);

		mapView.requestLayout();
		// When enabled, pans the map so the POI is centred.
		if (animationEnabled)
			mapView.getController().animateTo(geoPt);
		return;
	}

	/**
	 * Draws non-null items in list order, so later items paint over earlier ones.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView) {
		if (poiItems == null)
			return;
		int iItemSize = poiItems.size();
		if (iItemSize <= 0)
			return;

		PoiItem poiItem = null;
		for (int i = 0; i < iItemSize; i++) {
			poiItem = poiItems.get(i);
			if (poiItem == null)
				continue;
			drawItem(canvas, mapView, poiItem);
		}
	}

	private void drawItem(final Canvas canvas, final MapView mapView,
			final PoiItem item) {
		Projection projector = mapView.getProjection();
		Point pt = projector.toPixels(item.point, null);
		drawDrawableAt(canvas, marker, pt.x, pt.y);
	}

	/**
	 * Shifts the bounds by (x, y) to draw. rect is the drawable's live bounds object, so after the
	 * first setBounds it holds the shifted values, and subtracting x and y restores the
	 * anchor-relative bounds. Example: bounds (-10,-30,10,0) at (100,200) draw at
	 * (90,170,110,200).
	 */
	void drawDrawableAt(final Canvas canvas, final Drawable drawable, int x, int y) {
		Rect rect = drawable.getBounds();
		drawable.setBounds(rect.left + x, rect.top + y, rect.right + x,
				rect.bottom + y);
		drawable.draw(canvas);
		drawable.setBounds(rect.left - x, rect.top - y, rect.right - x,
				rect.bottom - y);
	}

	/**
	 * Poi叠加物被点击时的点击响应判别方法
	 * 
	 * @param p
	 *            点击点的经纬度坐标点
	 * @param mapView
	 *            MapView对象
	 * 
	 * @return true表示响应被点击标注对应的的onTap()，否则响应当前图层层次结构的onTap()
	 */
	public boolean handleTap(final GeoPoint p, final MapView mapView) {
		// The map is invalidated whether or not a marker was hit.
		boolean handled = false;
		int index = hitTestIndex(p, mapView);
		if (index >= 0)
			handled = onTap(index);
		mapView.postInvalidate();
		return handled;
	}

	/**
	 * Among items whose marker bounds contain the tap, picks the one with the smallest squared
	 * pixel distance to its anchor, or -1 when none is hit. With <=, a tie goes to the later item,
	 * which is also the one drawn on top.
	 */
	private int hitTestIndex(final GeoPoint p, final MapView mapView) {
		Projection projector = mapView.getProjection();
		Point hitpt = projector.toPixels(p, null);
		int index = -1;
		double currentDis = 0.0f;
		double minDis = Double.MAX_VALUE;

		if (poiItems == null)
			return -1;
		int iSize = poiItems.size();
		PoiItem itemDrag = null;
		for (int i = 0; i < iSize; i++) {
			itemDrag = poiItems.get(i);
			if (itemDrag == null)
				continue;
			currentDis = hitDistance(itemDrag, projector, hitpt, i);

			// A negative distance is hitDistance's mark for a miss.
			if (currentDis < 0.0f)
				continue;

			if (currentDis <= minDis) {
				minDis = currentDis;
				index = i;
			}
		}
		projector = null;
		hitpt = null;
		return index;
	}

	/**
	 * Returns -1 for a miss, otherwise the squared distance: a tap 3 px right of and 4 px above
	 * the anchor gives 25.
	 */
	private double hitDistance(final PoiItem item, final Projection pjct,
			final Point hitpt, final int index) {
		double dis = -1.0f;
		Point ptItem = pjct.toPixels(item.point, null);
		if (isItemHit(ptItem, pjct, hitpt, index)) {
			Point pair = new Point(hitpt.x - ptItem.x, hitpt.y - ptItem.y);
			dis = pair.x * pair.x + pair.y * pair.y;
		}
		return dis;
	}

	/**
	 * Compares the tap's offset from the anchor with the marker's anchor-relative bounds, so the
	 * hit area matches the drawn image.
	 */
	private boolean isItemHit(final Point ptItem, final Projection pjct,
			final Point hitpt, final int index) {
		Point pair = new Point(hitpt.x - ptItem.x, hitpt.y - ptItem.y);
		Rect rect = marker.getBounds();
		return rect.contains(pair.x, pair.y);
	}

	/**
	 * Writes the name into the title and the address into the snippet. The snippet is hidden when
	 * the address is empty or only whitespace.
	 */
	void fillInfoWindow(PoiItem item) {
		if (infoWindowContainer == null)
			return;
		TextView textTitle = (TextView) infoWindowContainer
				.findViewById(titleViewId);
		if (textTitle != null)
			textTitle.setText(item.name);
		textTitle = null;

		TextView textInfo = (TextView) infoWindowContainer
				.findViewById(snippetViewId);
		if (textInfo != null) {
			textInfo.setText(item.address);
		}
		int iVisible = textInfo.getVisibility();
		if (item.address.trim().equals("")) {
			if (iVisible != View.GONE)
				textInfo.setVisibility(View.GONE);
		} else {
			if (iVisible != View.VISIBLE)
				textInfo.setVisibility(View.VISIBLE);
		}
		textInfo = null;
	}

	/**
	 * Builds a vertical layout with a nine-patch background chosen by display size, holding the
	 * title and snippet TextViews. Returns null if the bitmap or its nine-patch chunk is missing.
	 */
	ViewGroup createInfoWindowView(final Context mContex) {
		if (mContex == null)
			return null;

		LinearLayout viewMain = new LinearLayout(mContex);
		viewMain.setOrientation(LinearLayout.VERTICAL);

		/*
		 * 增加背景图片
		 */
		String strTipImgName = "marker_infowindow.9.png";
		if (!MapResourceUtil.isLargeDisplay())
			strTipImgName = "small_" + strTipImgName;

		Bitmap bmpMarkerInfo = MapResourceUtil.loadBitmap(
				mContex, strTipImgName);
		if (bmpMarkerInfo == null)
			return null;
		byte[] chunkMarkerInfo = bmpMarkerInfo.getNinePatchChunk();
		if (chunkMarkerInfo == null)
			return null;
		NinePatchDrawable drawMarkerInfo = new NinePatchDrawable(
				mContex.getResources(), bmpMarkerInfo, chunkMarkerInfo,
				new Rect(), null);
		viewMain.setBackgroundDrawable(drawMarkerInfo);

		LinearLayout linearViewParent = new LinearLayout(mContex);
		linearViewParent.setGravity(Gravity.CENTER);
		linearViewParent.setOrientation(LinearLayout.VERTICAL);
		linearViewParent.setPadding(10, 10, 10, 30);

		TextView titleView = new TextView(mContex);
		titleView.setGravity(Gravity.LEFT);
		titleView.setId(titleViewId);
		titleView.setTextColor(Color.BLACK);
		titleView.setText("");
		LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linearViewParent.addView(titleView, lt);
		lt = null;

		TextView snipView = new TextView(mContex);
		snipView.setGravity(Gravity.LEFT);
		snipView.setId(snippetViewId);
		snipView.setTextColor(Color.BLACK);
		snipView.setText("");

		lt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linearViewParent.addView(snipView, lt);

		viewMain.addView(linearViewParent);
		return viewMain;
	}

	/**
	 * After this, attachToMap must run again before the built-in window can be shown.
	 */
	void clearState() {
		if (infoWindowView != null) {
			infoWindowView = null;
		}

		if (infoWindowContainer != null) {
			infoWindowContainer.removeAllViews();
			infoWindowContainer = null;
		}

		if (infoWindowAdapter != null) {
			infoWindowAdapter = null;
		}

		if (poiItems != null)
			poiItems.clear();
	}

	/**
	 * 设置PoiOverlay显示信息窗口的具体样式
	 * 
	 * @param adapter
	 *            用于显示定制信息窗口样式的接口.
	 */
	public void setCustomInfoWindowAdapter(final CustomInfoWindowAdapter adapter) {
		// Takes effect at the next showInfoWindow; a null adapter returns to the built-in window.
		infoWindowAdapter = adapter;
	}

}
