/*
 * String keys for stored settings plus one default opacity, kept as public static fields that are
 * not final, so any code can reassign them. Renaming a key string leaves values saved under the
 * old key unread.
 */
package com.renroro.paper.settings;

public class PrefKeys
{
    
    /** 动画效果配置Key */
    public static String appScreenEffectTypeKey = "APPSCREENEFF_TYPE";
    
    /** 排序方式Key */
    public static String sortTypeKey            = "SORT_TYPE";
    
    /** 默认Key */
    public static String defaultKey             = "DEAULT";
    
    /** 背景色透明度Key */
    public static String backgroundAlphaKey     = "BACKGROUND_ALPHA";
    
    /** 图片模糊度Key */
    public static String gaussianBlurKey        = "GAUSSIAN_BLUR";
    
    /** 字体样式Key */
    public static String fontStyleKey           = "FONT_STYLE";
    
    /** 幻灯片模式Key */
    public static String wallpaperSlideModeKey  = "WALLPAPER_SLIDEMODE";
    
    /** 默认透明度0.5 */
    public static float  defaultOpacity         = 0.5f;
    
}
