/*
 * Draws a marker's IconSprite at a map position and hit-tests touches against it. loadTexture must
 * run before draw, because draw returns early while icon is null. loadTexture creates or refreshes
 * the sprite, sharing GL textures through the renderer's table keyed by getTextureKey. draw then
 * builds a matrix from the marker's screen point, the camera skew, and the marker's rotation,
 * alpha and scale.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import javax.microedition.khronos.opengles.GL10;

public class MarkerOverlay extends GLMarkerOverlay {
	
	public IconSprite icon = null;
	public MarkerOverlay(OverlayMapView glview)
	{
		super(glview);
	}

	
	@Override
	protected void draw(GL10 gl)
	{

		boolean visible = this.isActive();
		if (!visible) {
			return;
		}
		// the texture is not ready
		if (icon == null) {
			return;
		}
		commitPending();
		if (position == null) {
			return;
		}
		gl.glPushMatrix();
		gl.glLoadIdentity();

		updateAnimation(gl);

		DoublePoint p = null;
		// A fixed screen point is used only while no animation runs. Otherwise the point comes
		// from the map centre when followCenter is set, or from the geo position.
		if (isFixedPosition() && !isAnimating()) {
			p = new DoublePoint(getFixedPoint().x, getFixedPoint().y);
		} else {
			if (followCenter) {
				p = glView.getProjection().toScreenLocation(glView.getCenterGeoPoint());
			} else {
				p = glView.getProjection().toScreenLocation(position);

			}

		}
		double x = p.x;
		double y = p.y;

		// Converts from top-left screen pixels to centre-origin GL units with y pointing up. In a
		// 1080x1920 view, (540, 960) becomes (0, 0), and (0, 0) becomes (-540, 960).
		x = x - glView.viewWidth / 2;
		y = glView.viewHeight / 2 - y;
		gl.glTranslatef((float)x, (float)y, -glView.getScale());

		// stands up from the map as far as the map is tilted
		gl.glRotatef(glView.getCamera().getSkew(), -1, 0, 0);

		
		// A pivot applies to a single frame: it is consumed and cleared. Without one, the rotation
		// axis is (0, 0, -1), and the map's own rotation is added to the marker's.
		if (rotation != 0) {
			float px=0,py=0,pz=-1;
			if(this.pivotSet){
				px=this.pivotX;
				py=this.pivotY;
				pz=this.pivotZ;
				this.pivotSet=false;							
			}
			gl.glRotatef(rotation + glView.getController().getRotation(), px, py, pz);
		}

		boolean boSetAlpha = false;
		if (alpha != 1f) {
			// All four channels are set to alpha, which scales the icon's colour along with its
			// opacity.
			gl.glColor4f(alpha, alpha, alpha, alpha);
			boSetAlpha = true;
		}
		
		if (scaleX != 1f || scaleY != 1f) {
			gl.glScalef(scaleX, scaleY, 1);
		}
		icon.draw(gl);
		gl.glPopMatrix();
		
		// The colour is not saved on the matrix stack, so it has to be reset to opaque white
		// separately.
		if(boSetAlpha){
			gl.glColor4f(1f,1f,1f,1f);
		}

	}

	@Override
	public void loadTexture(GL10 gl)
	{
		// The cached texture id is reused when it is non-zero. Otherwise the sprite uploads its
		// own texture, and that id is stored under the key.
		if (icon == null) {

			synchronized (bitmapLock) {
				if (bitmap != null) {
					customKey = bitmapKey;
					String strIconId = this.getTextureKey();
					int texName = glView.glRenderer.getTextureId(strIconId);
					icon = new IconSprite(gl, bitmap, anchorU, anchorV, texName);
					if (texName == 0) {
						glView.glRenderer.putTextureId(strIconId, icon.getTextureId());
					}
					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();
				}
			}
		} else {
			icon.setAnchor(anchorU, anchorV);

			synchronized (bitmapLock) {
				// A dirty bitmap is reapplied here and the method returns. This reuses a cached
				// texture when the key already has one.
				if (textureDirty && bitmap != null && !bitmap.isRecycled()) {
					textureDirty = false;
					customKey = bitmapKey;
					String strIconId = this.getTextureKey();

					int texName = glView.glRenderer.getTextureId(strIconId);

					if (texName == 0) {
						icon.setIconTexture(gl, bitmap);
						glView.glRenderer.putTextureId(strIconId, icon.getTextureId());
					} else {
						icon.setTextureId(texName);
						icon.setIcon(bitmap);
					}

					bitmapWidth = bitmap.getWidth();
					bitmapHeight = bitmap.getHeight();

					return;
				}
			}
			// Without a dirty bitmap, the id is looked up again on each call, and the bitmap is
			// uploaded again if the table has no entry for the key.
			String strIconId = this.getTextureKey();

			int texName = glView.glRenderer.getTextureId(strIconId);

			if (texName == 0) {
				icon.setIconTexture(gl, bitmap);
				glView.glRenderer.putTextureId(strIconId, icon.getTextureId());
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
			} else {
				icon.setTextureId(texName);
			}
		}
	}

	@Override
	public boolean onTouch(float x, float y)
	{
		if (icon == null) {
			return false;
		}
		// The hit test uses the projected geo position, not the fixed point or the map centre.
		DoublePoint p = glView.getProjection().toScreenLocation(position);
		boolean boHit = icon.hitTest(x, y, p);
		return boHit;
	}

	@Override
	public float getTextureWidth()
	{
		return icon.getLeft();
	}

	@Override
	public float getTextureHeight()
	{
		return icon.getRight();
	}

	@Override
	public float getTextureDensity()
	{
		return icon.getTop();
	}
	

	@Override
	public boolean isActive()
	{
		return visible;
	}


	@Override
	public boolean hasTexture()
	{
		return icon!=null;
	}
}
