/*
 * Gives each icon name one fixed character, held in the enum constant's final field, with a static
 * Typeface beside them for drawing code to share.
 */
package fbl.intercom.allsocial.views.Drawer;

import android.graphics.Typeface;

/**
 * The icons that MyDrawable draws, each a character of robotobold.ttf.
 */
public class IconType {
    public static Typeface typeface;

    public enum IconName {
        zmdi_download('\u2B07'),
        zmdi_pause('\u2016'),
        zmdi_play('\u25B6'),
        zmdi_skip_previous('\u21E4'),
        zmdi_share('\u2197'),
        zmdi_instagram('\u25C9');

        public final char character;

        IconName(char character) {
            this.character = character;
        }
    }
}
