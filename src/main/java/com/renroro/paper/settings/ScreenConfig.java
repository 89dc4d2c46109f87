/*
 * Process-wide settings held in public static, non-final fields that any code may change at
 * runtime: animation and debug switches, zoom limits for large images and default paper size.
 * sampleCount starts at 0 until set.
 */
package com.renroro.paper.settings;

/**
 * package : com.renroro.paper.settings
 */
public class ScreenConfig
{

    /** 是否开启编辑动画 */
    public static boolean animateEnabled = true;
    
    /** 是否开启Debug模式 */
    public static boolean debugMode      = false;
    
    /**
     * 当所选图片分辨率大于屏幕分辨率时，所允许最大的放大倍数
     */
    public static float   maxScale       = 3.0f;
    
    /**
     * 当所选图片分辨率大于屏幕分辨率时，起始的缩放因子
     */
    public static float   scaleFactor    = 1.2f;
    
    /**
     * 横版纸片的默认宽度
     */
    public static int     defaultWidth   = 164;
    
    /**
     * 横版纸片的默认高度
     */
    public static int     defaultHeight  = 164;
    
    public static boolean isLandscape    = false;
    
    public static int     sampleCount;
    
}
