package com.tencent.tencentmap.streetviewsdk;

public final class ProjectionSwitchMap
{
  /**
   * SPHERE maps to case 1 and CUBE to 2. A constant missing at run time leaves its slot 0.
   */
  public static final int[] $SwitchMap$com$tencent$tencentmap$streetviewsdk$ProjectionType = new int[ProjectionType.copyValues().length];

  static
  {
    try
    {
      $SwitchMap$com$tencent$tencentmap$streetviewsdk$ProjectionType[ProjectionType.SPHERE.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError1)
    {
    }
    try
    {
      $SwitchMap$com$tencent$tencentmap$streetviewsdk$ProjectionType[ProjectionType.CUBE.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError2)
    {
    }
  }
}
