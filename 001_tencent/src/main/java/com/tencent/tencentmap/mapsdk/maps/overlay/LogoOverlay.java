/*
 * Places and draws a map logo bitmap, loaded from the assets, in an OpenGL scene. resize derives
 * the logo's pixel box from the view size, a width tier of ratios, any caller ratio overrides and
 * any pixel offsets, then sets needsRefresh. On its next call, draw rescales the bitmap into a
 * fresh IconHolder, translates to the box and draws the texture. Most setters rerun resize with
 * the stored view size, so a resize with a nonzero size must come first; until then logoWidth
 * stays 0 and draw returns at once. setAnchor mirrors the box only at draw time.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

public class LogoOverlay
{
    /**
     * Last nonzero view size given to resize; while it is 0, setters that call resize return early
     * and only keep their new value.
     */
    private int width;
    private int high;
    /**
     * Chooses the asset file in getLogoFileName; logoChanged is set by setTencentLogo when this
     * flips, so resize recycles the old bitmap and loads the other file.
     */
    private boolean tencentLogo;
    private boolean logoChanged;
    /**
     * logo宽度
     */
    private int logoWidth;
    /**
     * logo高度
     */
    private int logoHeight;

    /**
     * logo 坐标距离左边的的偏移，单位像素
     */
    private int leftOffset;
    /**
     * logo 坐标底部的偏移，单位像素
     */
    private int bottomOffset;

    /**
     * logo left offset
     */
    private int left;
    /**
     * logo top offset
     */
    private int top;

    /**
     * logo right offset
     */
    private int right;

    /**
     * logo bottom offset
     */
    private int bottom;

    /**
     * Which corner the box is measured from at draw time: 0 or less uses it as computed, 1 mirrors
     * it across the width, 2 across both axes, above 2 across the height.
     */
    private int anchor;

    /**
     * 设置logo左边偏移与地图view宽度的比率。
     */
    private final float defaultLeftRate;
    private final float mediumLeftRate;
    private final float largeLeftRate;
    /**
     * logo右边偏移，相对于地图view的宽度的比率。
     */
    private final float defaultRightRate;
    private final float mediumRightRate;
    private final float largeRightRate;
    /**
     * Caller ratios from setRate, where Float.MIN_VALUE means unset and the tier ratio applies;
     * setRate clamps to [0,1], so 0 is a real override.
     */
    private float leftRateOverride;
    private float rightRateOverride;
    private float bottomRateOverride;
    /**
     * logo底部偏移，相对于地图view的高度的比率。
     */
    private final float defaultBottomRate;
    private final float mediumBottomRate;
    private final float largeBottomRate;
    /**
     * Rate-derived left edge and bottom gap set by resize; the pixel offsets do not change them.
     */
    public int marginLeft;
    public int marginBottom;
    private Bitmap logoBitmap;
    private IconHolder logoSprite;
    private boolean needsRefresh;
    /**
     * Zero-length array used only as the monitor for the needsRefresh writes in resize and draw.
     */
    private final byte[] lock;
    private Context context;
    /**
     * volatile, so a setVisible call is seen by the next draw even from another thread.
     */
    private volatile boolean visible = true;

    public LogoOverlay()
    {
        this.width = 0;
        this.high = 0;
        this.tencentLogo = true;
        this.logoChanged = false;
        /*本地logo默认宽高*/
        this.logoWidth = 0;
        this.logoHeight = 0;

        this.leftOffset = -1;
        this.bottomOffset = -1;
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;

        this.anchor = 0;

        this.defaultLeftRate = 0.02f;
        this.mediumLeftRate = 0.022f;
        this.largeLeftRate = 0.0185f;
        this.defaultRightRate = 0.6675F;
        this.mediumRightRate = 0.673F;
        this.largeRightRate = 0.6853F;
        /*面向开发者设置logo的位置*/
        this.leftRateOverride = Float.MIN_VALUE;
        this.rightRateOverride = Float.MIN_VALUE;
        this.bottomRateOverride = Float.MIN_VALUE;
        this.defaultBottomRate = 0.012f;
        this.mediumBottomRate = 0.0125f;
        this.largeBottomRate = 0.0104f;
        this.marginLeft = 5;
        this.marginBottom = 5;
        this.logoBitmap = null;
        this.logoSprite = null;
        this.needsRefresh = false;
        this.lock = new byte[0];
    }

    /**
     * Index 0 sets the left ratio, 1 the right ratio (the gap from the view's right edge as a
     * share of width), 2 the bottom ratio; any other index stores nothing but still flags a
     * refresh and reruns resize.
     */
    public void setRate(int widthOrBottom, float rate, Context context)
    {
        if (rate < 0.0F)
            rate = 0.0F;
        if (rate > 1.0F)
            rate = 1.0F;
        if (widthOrBottom == 0)
            this.leftRateOverride = rate;
        else if (widthOrBottom == 1)
            this.rightRateOverride = rate;
        else if (widthOrBottom == 2)
            this.bottomRateOverride = rate;
        this.needsRefresh = true;
        resize(this.width, this.high, context);
    }

    /**
     * A hidden logo is not drawn; it keeps its place for when it shows again.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void draw(GL10 gl, OverlayMapView mapview)
    {
        if (!this.visible)
            return;
        if ((this.logoWidth == 0) || (this.logoHeight == 0))
            return;
        // A null sprite means nothing is built yet; needsRefresh means resize changed the size or
        // bitmap. The flag is cleared before scaling, so a resize during the rebuild sets it again
        // and forces another rebuild.
        if ((this.logoSprite == null) || (this.needsRefresh))
        {
            if (this.needsRefresh)
                synchronized (this.lock)
                {
                    this.needsRefresh = false;
                }
            Bitmap scaledBitmap = BitmapUtil.scaleBitmap(this.logoBitmap, mapview.getContext(), this.logoWidth, this.logoHeight);
            // A failed scale draws nothing this frame; later frames retry only while logoSprite is
            // still null.
            if (scaledBitmap == null)
                return;
            this.logoSprite = new IconHolder();
            // The key joins bitmap identity and thread time, so successive rebuilds normally get
            // distinct keys.
            this.logoSprite.setIcon(false, scaledBitmap, getBitmapKey(), 1);
        }
        // Push and pop keep the logo's translation out of later drawing; the map scale is used as
        // the depth.
        gl.glPushMatrix();
        applyTranslation(gl, mapview.getScale(), this.left, this.right, this.top, this.bottom);
        (logoSprite.getTexture(gl, mapview, false)).draw(gl);
        gl.glPopMatrix();
    }

    private String getBitmapKey()
    {
        if (this.logoBitmap == null)
            return "";
        return this.logoBitmap.toString() + SystemClock.currentThreadTimeMillis();
    }

    /**
     * Stores the box passed by draw back into the fields, mirrors it per anchor, then moves to the
     * logo's centre in a frame whose origin is the view centre with y up. Example: width 1080,
     * high 1920, drawLeft 19, drawBottom 1901, logo 321x80 gives x = 160+19-540 = -361, y =
     * 40+960-1901 = -901, z = -scale.
     */
    private void applyTranslation(GL10 gl, float zDistance, int leftButtom, int rightButtom, int topButtom, int rightTop)
    {
        int drawRight;
        int drawBottom;
        int drawLeft;
        int drawTop;
        this.left = leftButtom;
        this.top = topButtom;
        this.right = rightButtom;
        this.bottom = rightTop;
        if (this.anchor <= 0)
        {
            drawLeft = this.left;
            drawTop = this.top;
            drawRight = this.right;
            drawBottom = this.bottom;
        }
        else if (this.anchor <= 1)
        {
            // Anchor 1 reflects the edges across the width, so a box spanning 19..340 from the
            // left becomes 740..1061.
            drawLeft = this.width - this.right;
            drawTop = this.top;
            drawRight = this.width - this.left;
            drawBottom = this.bottom;
        }
        else if (this.anchor <= 2)
        {
            drawLeft = this.width - this.right;
            drawTop = this.high - this.bottom;
            drawRight = this.width - this.left;
            drawBottom = this.high - this.top;
        }
        else
        {
            drawLeft = this.left;
            drawTop = this.high - this.bottom;
            drawRight = this.right;
            drawBottom = this.high - this.top;
        }
        leftButtom = this.logoWidth / 2 + drawLeft - this.width / 2;
        topButtom = this.logoHeight / 2 + this.high / 2 - drawBottom;
        gl.glTranslatef(leftButtom, topButtom, -zDistance);
    }

    public void setLeftOffset(int ileftPixels, Context context)
    {
        this.leftOffset = ileftPixels;
        resize(this.width, this.high, context);
    }

    public void setBottomOffset(int ibottomPixels, Context context)
    {
        this.bottomOffset = ibottomPixels;
        resize(this.width, this.high, context);
    }

    /**
     * Recomputes the box from scratch each call; a zero dimension returns before anything changes,
     * and a failed asset load returns with the old box kept and no refresh flagged.
     */
    public void resize(int newWidth, int newHigh, Context context)
    {
        if ((newWidth == 0) || (newHigh == 0))
        {
            return;
        }
        if (width != newWidth)
        {
            width = newWidth;
        }
        if (high != newHigh)
            high = newHigh;
        this.context = context.getApplicationContext();
        // After a style switch the old bitmap is recycled, so the check below loads the other
        // file.
        if ((logoChanged) && (logoBitmap != null))
        {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        /*首次加载或logo样式切换后需重新加载位图*/
        if ((logoBitmap == null) || (logoBitmap.isRecycled()))
        {
            logoBitmap = MapUtils.loadAssetBitmap(context, getLogoFileName());
            if (logoBitmap == null)
                return;
        }
        /*logo位图的宽度*/
        int bitmapWidth = logoBitmap.getWidth();
        // Keeps the aspect-ratio division below from dividing by zero.
        if (bitmapWidth == 0)
            bitmapWidth = 1;
        int bitmapHigh = logoBitmap.getHeight();
        if (bitmapHigh == 0)
            bitmapHigh = 1;
        float leftRate = defaultLeftRate;
        float rightRate = defaultRightRate;
        float bottomRate = defaultBottomRate;
        // Width tiers: 1080 and above use the large ratios, 720 to 1079 the medium ones, anything
        // smaller the defaults; getRate repeats this choice, so both must change together.
        if (width >= 1080)
        {
            leftRate = largeLeftRate;
            rightRate = largeRightRate;
            bottomRate = largeBottomRate;
        }
        else if (width >= 720)
        {
            leftRate = mediumLeftRate;
            rightRate = mediumRightRate;
            bottomRate = mediumBottomRate;
        }
        if (leftRateOverride != Float.MIN_VALUE)
            leftRate = leftRateOverride;
        if (rightRateOverride != Float.MIN_VALUE)
            rightRate = rightRateOverride;
        if (bottomRateOverride != Float.MIN_VALUE)
            bottomRate = bottomRateOverride;

        /*leftRate 左边偏移比率*/
        /*地图View左边偏移*/
        left = (int) (this.width * leftRate);
        /*rightRate * 地图View的宽度得到logo右边距离地图右边缘的距离*/
        right = this.width - (int) (this.width * rightRate);
        // Example at width 1080 with tier ratios: left = (int)19.98 = 19, right = 1080 -
        // (int)740.12 = 340, so logoWidth = 321; a 200x50 bitmap then gives logoHeight =
        // 50*321/200 = 80.
        logoWidth = (right - left);
        /*按本地logo位图的宽高比计算高度*/
        logoHeight = (bitmapHigh * logoWidth / bitmapWidth);
        /*判断宽高是否存在0的情况出现*/
        if (logoWidth == 0)
            logoWidth = 1;
        if (logoHeight == 0)
            logoHeight = 1;
        // At high 1920 and ratio 0.0104 the gap is (int)19.97 = 19, so bottom = 1901 and top =
        // 1901 - 80 = 1821.
        bottom = this.high - (int) (this.high * bottomRate);
        top = bottom - logoHeight;
        marginLeft = left;
        marginBottom = (int) (this.high * bottomRate);
        // An offset replaces the rate-derived edge only when it lies inside the view, and the size
        // is kept, so a large offset can push the box past the far edge; the initial -1 disables
        // it.
        if (leftOffset >= 0)
            //get left = leftOffset , right = (left + logoWidth)
            if (leftOffset < this.width)
            {
                //new left = leftOffset
                left = leftOffset;
                //new right = (left + logoWidth)
                right = (left + logoWidth);
            }
        if (bottomOffset >= 0)
            if (bottomOffset < this.high)
            {
                bottom = (this.high - bottomOffset);
                top = (bottom - logoHeight);
            }
        // Tells draw to rebuild the sprite at the new size.
        synchronized (this.lock)
        {
            this.needsRefresh = true;
        }
    }

    public void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    /**
     * Returns the ratio resize would use now for index 0, 1 or 2, and 0 for any other index.
     */
    public float getRate(int widthOrBottom)
    {
        float leftRate = defaultLeftRate;
        float rightRate = defaultRightRate;
        float bottomRate = defaultBottomRate;
        if (width >= 1080)
        {
            leftRate = largeLeftRate;
            rightRate = largeRightRate;
            bottomRate = largeBottomRate;
        }
        else if (width >= 720)
        {
            leftRate = mediumLeftRate;
            rightRate = mediumRightRate;
            bottomRate = mediumBottomRate;
        }
        if (leftRateOverride != Float.MIN_VALUE)
            leftRate = leftRateOverride;
        if (rightRateOverride != Float.MIN_VALUE)
            rightRate = rightRateOverride;
        if (bottomRateOverride != Float.MIN_VALUE)
            bottomRate = bottomRateOverride;
        if (widthOrBottom == 0)
            return leftRate;
        if (widthOrBottom == 1)
            return rightRate;
        if (widthOrBottom == 2)
            return bottomRate;
        return 0.0F;
    }

    private String getLogoFileName()
    {
        if (tencentLogo)
            return "logo.png";
        return "googleLogo.png";
    }

    /**
     * Reloads at once only when the style flips and resize has already stored a context; otherwise
     * the switch takes effect on the next resize.
     */
    public void setTencentLogo(boolean isTencentMap)
    {
        logoChanged = (tencentLogo != isTencentMap);
        /*如果logo 文件更换，则logoChanged 为 true*/
        tencentLogo = isTencentMap;
        /*如果Logo有改变，更新logo的资源*/
        if ((logoChanged) && (context != null))
            resize(width, high, context);
    }

    /**
     * Returns the unmirrored box: anchor is applied only in draw, so with a nonzero anchor this is
     * not where the logo appears.
     */
    public Rect getLogoRect()
    {
        Rect rect = new Rect(left, top, right, bottom);
        return rect;
    }
}
