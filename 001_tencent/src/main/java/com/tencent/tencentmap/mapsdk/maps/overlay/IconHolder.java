/*
 * Keeps a normal and a focused icon for one map item and hands out GL overlays for them. Texture
 * ids are shared between items through the renderer's per-icon-id cache, and the focused icon
 * falls back to the normal one.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class IconHolder
{
	public static class IconState
	{
		protected String iconId;
		protected int layout;
		public Bitmap bitmap;
		protected BaseOverlay texture;

		/**
		 * Builds a new overlay when none exists, when the cache has no id for this icon, or when
		 * the cached id differs from the held overlay's. A fresh upload is then registered under
		 * iconId, so other states with the same id reuse it.
		 */
		public BaseOverlay getTexture(GL10 gl, OverlayMapView mapView) {
			int texName = mapView.glRenderer.getTextureId(iconId);
			if (texture == null || texName == 0 || texture.getTextureId() != texName) {
				texture = new BaseOverlay(gl, bitmap, layout, texName);
				if (texName == 0) {
					mapView.glRenderer.putTextureId(iconId,
							texture.getTextureId());
				}
			}

			return texture;
		}
	}

	public float alpha = 0;
	public boolean visible = false;
	protected IconState normalState;
	protected IconState focusState;

	public void setIcon(boolean focus, Bitmap iconBmp, String iconId, int layout) {
		if (iconBmp == null || iconId == null)
			return;

		IconState state = new IconState();
		state.bitmap = iconBmp;
		state.iconId = iconId;
		state.layout = layout;

		if (focus)
			focusState = state;
		else
			normalState = state;
	}

	public BaseOverlay getTexture(GL10 gl, OverlayMapView mapView, boolean focused) {
		IconState state = normalState;
		if (focused && focusState != null)
			state = focusState;

		return state != null ? state.getTexture(gl, mapView) : null;
	}

	public IconState getState(boolean focused) {
		IconState state = normalState;
		if (focused && focusState != null)
			state = focusState;

		return state;
	}
}
