/*
 * Maps each ProjectionType ordinal to a switch case number, SPHERE to 1 and CUBE to 2; the catch
 * blocks skip constants absent at run time.
 */
package com.tencent.tencentmap.streetviewsdk;

public final class ProjectionSwitchMap
{
  public static final int[] CASE_BY_ORDINAL = new int[ProjectionType.copyValues().length];

  static
  {
    try
    {
      CASE_BY_ORDINAL[ProjectionType.SPHERE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      CASE_BY_ORDINAL[ProjectionType.CUBE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
