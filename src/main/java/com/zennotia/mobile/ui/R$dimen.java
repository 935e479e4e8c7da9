/*
 * Names int constants whose values rise from 2131165265 to 2131165374 in declaration order; the
 * number inside a name does not order them, since font_8sp (2131165374) comes after font_38sp
 * (2131165373).
 */
package com.zennotia.mobile.ui;

public final class R$dimen {
    public static final int activity_horizontal_margin = 2131165265;
    public static final int activity_vertical_margin = 2131165266;
    public static final int font_10sp = 2131165359;
    public static final int font_12sp = 2131165360;
    public static final int font_13sp = 2131165361;
    public static final int font_14sp = 2131165362;
    public static final int font_15sp = 2131165363;
    public static final int font_16sp = 2131165364;
    public static final int font_18sp = 2131165366;
    public static final int font_19sp = 2131165367;
    public static final int font_22sp = 2131165370;
    public static final int font_24sp = 2131165371;
    public static final int font_30sp = 2131165372;
    public static final int font_38sp = 2131165373;
    public static final int font_8sp = 2131165374;

    /**
     * Keeps the class from being instantiated outside itself.
     */
    private R$dimen() {
    }
}
