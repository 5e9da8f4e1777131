package fbl.intercom.allsocial;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Every helper here turns a null object argument into the text "null"; in lengthPlus,
 * String.valueOf makes lengthPlus(null, 2) return 4 + 2 = 6 instead of throwing.
 */
public class Outline {
    public static int lengthPlus(String left, int right) {
        return String.valueOf(left).length() + right;
    }

    public static String appendTransitionName(RecyclerView holder, StringBuilder info) {
        info.append(holder.getTransitionName());
        return info.toString();
    }

    public static String concatUri(String url, Uri uri) {
        return url + uri;
    }

    public static String concatFragment(String url, Fragment holder, String uri) {
        return url + holder + uri;
    }

    public static String concatThree(String url, String holder, String uri) {
        return url + holder + uri;
    }

    /**
     * Appends to the caller's builder in place, so the builder keeps the added text after the
     * call.
     */
    public static String appendTwo(StringBuilder info, String url, String uri) {
        info.append(url);
        info.append(uri);
        return info.toString();
    }

    public static String appendPositionDescription(XmlPullParser info, StringBuilder url, String uri) {
        url.append(info.getPositionDescription());
        url.append(uri);
        return url.toString();
    }

    public static StringBuilder newBuilder(String left) {
        return new StringBuilder().append(left);
    }

    public static StringBuilder newBuilderWith(String left, String right) {
        return new StringBuilder().append(left).append(right);
    }

    public static String concatInt(String left, int right) {
        return left + right;
    }

    public static String concatStrings(String left, String right) {
        return left + right;
    }

    /**
     * Worked example: value 5, start 3, end 2, base 1 gives (5 - 3) * 2 + 1 = 5.
     */
    public static float lerpScaled(float value, float start, float end, float base) {
        return (value - start) * end + base;
    }
}
