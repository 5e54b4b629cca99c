/*
 * Maps a summed heat value to an ARGB colour: the value is capped at 1 and square-rooted, then
 * alpha rises with it while the hue runs from blue through cyan, green and yellow to red, ending
 * in a darkening red.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;

import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;

public class DefaultColorMapper implements HeatOverlayOptions.IColorMapper {
    public DefaultColorMapper(){
    }
    @Override
    public int colorForValue(double value) {
        if(value>1){
            value=1;
        }
        // The square root lifts weak values: 0.25 becomes 0.5, which takes the second alpha branch
        // for about 153 and gives the colour (127, 255, 127).
        value=Math.sqrt(value);
        double opacityConst =0.5f;
        int a;
        if(value<0.5){
            a=(int)(255*value*opacityConst/0.30000001192092896);
        }else{
            double b=(255*(opacityConst+0.5000000596046448*(value-0.30000001192092896)));
            a=(int)b;
        }

        int r,g,b;
        // Zero maps to fully transparent black; renderTile only passes positive sums.
        if(value<=0){
            r=g=b=a=0;
        }else if(value<0.125){
            r=g=0;
            b=(int)(255*4*(value+0.125));
        }else if(value<0.375){
            r=0;
            g=(int)(255*4*(value-0.125));
            b=255;
        }else if(value<0.625){
            r=(int)(255*4*(value-0.375));
            g=255;
            b=(int)(255*(1-4*(value-0.375)));
        }else if(value<0.875){
            r=255;
            g=(int)(255*(1-4*(value-0.625)));
            b=0;
        }else{
            r=(int)(255*Math.max(1-4*(value-0.875),0.5));
            g=b=0;
        }
        int color=Color.argb(a,r,g,b);
        return color;
    }
}
