/*
 * Stateless static helpers that build strings by concatenation or by appending to a StringBuilder,
 * plus one int and one float arithmetic helper; none of them keeps state, so they can be called in
 * any order.
 */
package fbl.intercom.allsocial;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class Outline {
    /**
     * String.valueOf turns a null left into "null", which makes the result 4 plus right; for
     * example, "abc" with 2 gives 5.
     */
    public static int lengthPlus(String left, int right) {
        return String.valueOf(left).length() + right;
    }

    /**
     * The transition name is appended to the caller's builder, which keeps it after the call; the
     * returned string is a snapshot of the whole builder.
     */
    public static String appendTransitionName(RecyclerView view, StringBuilder builder) {
        builder.append(view.getTransitionName());
        return builder.toString();
    }

    public static String concatUri(String url, Uri uri) {
        return url + uri;
    }

    public static String concatFragment(String left, Fragment fragment, String right) {
        return left + fragment + right;
    }

    public static String concatThree(String left, String middle, String right) {
        return left + middle + right;
    }

    /**
     * Both parts go into the caller's builder, so reusing that builder carries the earlier text
     * into later results.
     */
    public static String appendTwo(StringBuilder builder, String left, String right) {
        builder.append(left);
        builder.append(right);
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String left) {
        return new StringBuilder().append(left);
    }

    public static StringBuilder newBuilderWith(String left, String right) {
        return new StringBuilder().append(left).append(right);
    }

    /**
     * For example, "page" and 3 give "page3"; Java concatenation writes a null left as "null".
     */
    public static String concatInt(String left, int right) {
        return left + right;
    }

    public static String concatStrings(String left, String right) {
        return left + right;
    }

    /**
     * Subtracts start, scales by end, then adds base: value 5, start 2, end 3 and base 1 give (5 -
     * 2) * 3 + 1 = 10.
     */
    public static float lerpScaled(float value, float start, float end, float base) {
        return (value - start) * end + base;
    }
}
