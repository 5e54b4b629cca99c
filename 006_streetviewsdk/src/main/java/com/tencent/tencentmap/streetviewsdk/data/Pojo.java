package com.tencent.tencentmap.streetviewsdk.data;

import java.io.Serializable;

/**
 * Base of the beans that the street-info parser fills from JSON by public field name.
 */
public class Pojo implements Serializable {
}
