/*
 * Applies custom typefaces from the app's assets to TextViews, walking view trees recursively. The
 * font is picked either from a one-character code (passed in or read from each TextView's tag) or
 * from the TextView's current bold or italic style. Every font path goes through getTypeface,
 * which creates each asset Typeface once and keeps it in a static map shared by all callers for
 * the life of the process. setActiobarFont, setStylesFont(View) and setStylesFont(View, char) do
 * nothing when the application settings' Font value is 1. setAllStylesFont, both setFont methods
 * and the style-based setStylesFont overloads skip that check.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontsHelper {

    /**
     * Asset-relative paths passed to Typeface.createFromAsset; the same strings are the keys of
     * the font cache.
     */
    public static final String FONTS_ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    public static final String FONTS_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    public static final String FONTS_ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    public static final String FONTS_ROBOTO_MEDIUM = "fonts/Roboto-Medium.ttf";
    public static final String FONTS_ROBOTO_CONDENSED_BOLD = "fonts/RobotoCondensed-Bold.ttf";
    public static final String FONTS_ROBOTO_CONDENSED_LIGHT = "fonts/RobotoCondensed-Light.ttf";
    public static final String FONTS_ROBOTO_CONDENSED_REGULAR = "fonts/RobotoCondensed-Regular.ttf";
    public static final String FONTS_ICONS = "fonts/icons.ttf";
    /**
     * Cache from asset path to Typeface; entries are added on first request and never removed.
     */
    private static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    /**
     * Chooses the bold or italic path from the current typeface's style and loads it through the
     * cache. A null typeface, a regular style and BOLD_ITALIC all get the regular path; e.g. a
     * TextView that is already bold gets the bold path.
     */
    private static Typeface getStylesTypeface(Context context, Typeface typeface, String regular, String bold, String italic) {

        String fonts = regular;
        if (typeface != null) {
            switch (typeface.getStyle()) {
                case Typeface.BOLD:
                    fonts = bold;
                    break;
                case Typeface.ITALIC:
                    fonts = italic;
                    break;
            }
        }
        return FontsHelper.getTypeface(context, fonts);
    }

    /**
     * Returns the cached Typeface for an asset path, creating and storing it on the first call. If
     * createFromAsset throws, nothing is stored and the exception reaches the caller, so the next
     * call tries again.
     */
    public static Typeface getTypeface(Context context, String value) {
        if (!fonts.containsKey(value)) {
            Typeface font = Typeface.createFromAsset(context.getAssets(), value);
            fonts.put(value, font);
        }
        return fonts.get(value);
    }

    /**
     * Restyles the platform action bar's title and subtitle, found by their framework ids, with
     * the style-based overload. getIdentifier returns 0 for an unknown name, so that lookup is
     * skipped. A null result from findViewById is neither a ViewGroup nor a TextView and is
     * ignored. Any exception is swallowed, so a missing action bar leaves the fonts unchanged.
     */
    public static void setActiobarFont(Activity activity, String regular, String bold, String italic) {

        if (LazyIPTVApplication.getInstance().GetSettings().Font != 1)
            try {
                int actionBarTitleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
                if (actionBarTitleId > 0) {
                    View title = activity.findViewById(actionBarTitleId);
                    setStylesFont(title, regular, bold, italic);
                }
                int actionBarSubtitleId = activity.getResources().getIdentifier("action_bar_subtitle", "id", "android");
                if (actionBarSubtitleId > 0) {
                    View subtitle = activity.findViewById(actionBarSubtitleId);
                    setStylesFont(subtitle, regular, bold, italic);
                }
            } catch (Exception e) {
            }
    }

    /**
     * Recursively gives every TextView in the tree a font chosen by the code: l condensed light, r
     * condensed regular, b condensed bold, t Roboto light. Any other code changes nothing. This
     * runs regardless of the Font setting.
     */
    public static void setAllStylesFont(View view, char font_tag) {

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View child = ((ViewGroup) view).getChildAt(i);
                setAllStylesFont(child, font_tag);
            }
        } else if (view instanceof TextView) {

            switch (font_tag) {
                case 'l':
                    try {
                        setFont(view.getContext(), (TextView) view, FONTS_ROBOTO_CONDENSED_LIGHT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 'r':
                    try {
                        setFont(view.getContext(), (TextView) view, FONTS_ROBOTO_CONDENSED_REGULAR);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 'b':
                    try {
                        setFont(view.getContext(), (TextView) view, FONTS_ROBOTO_CONDENSED_BOLD);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 't':
                    try {
                        setFont(view.getContext(), (TextView) view, FONTS_ROBOTO_LIGHT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Sets one already-created Typeface on every TextView under the view, without consulting the
     * settings or the cache.
     */
    public static void setFont(View view, Typeface font) {

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View child = ((ViewGroup) view).getChildAt(i);
                setFont(child, font);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
    }

    /**
     * Loads the asset through the cache and applies it; returns false instead of throwing when
     * loading or setting fails.
     */
    public static boolean setFont(Context context, TextView v, String path) {
        boolean isSet = false;
        try {

            v.setTypeface(getTypeface(context, path));
            isSet = true;
        } catch (Exception e) {
            isSet = false;
        }
        return isSet;
    }

    /**
     * Recursively styles TextViews by the first character of their tag's string form; views with
     * no tag are left alone. Besides l, t, r and b, the code i selects the icon font. An
     * empty-string tag makes charAt(0) throw, which is caught and printed.
     */
    public static void setStylesFont(View view) {

        if (LazyIPTVApplication.getInstance().GetSettings().Font != 1) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    View child = ((ViewGroup) view).getChildAt(i);
                    setStylesFont(child);
                }
            } else if (view instanceof TextView) {

                Object tag = ((TextView) view).getTag();

                if (tag != null) {
                    try {
                        switch (tag.toString().charAt(0)) {
                            case 'l':
                                FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_LIGHT);
                                break;
                            case 't':
                                FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_LIGHT);
                                break;
                            case 'r':
                                FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_REGULAR);
                                break;
                            case 'b':
                                FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_BOLD);
                                break;
                            case 'i':
                                FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ICONS);
                                break;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps l, r and b like setAllStylesFont and has no t case. The whole walk is skipped when the
     * Font setting is 1.
     */
    public static void setStylesFont(View view, char font_tag) {

        if (LazyIPTVApplication.getInstance().GetSettings().Font != 1) {

            if (view instanceof ViewGroup) {

                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    View child = ((ViewGroup) view).getChildAt(i);
                    setStylesFont(child, font_tag);
                }
            } else if (view instanceof TextView) {

                Object tag = ((TextView) view).getTag();

                switch (font_tag) {
                    case 'l':
                        try {
                            FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_LIGHT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 'r':
                        try {
                            FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_REGULAR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 'b':
                        try {
                            FontsHelper.setFont(view.getContext(), (TextView) view, FontsHelper.FONTS_ROBOTO_CONDENSED_BOLD);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }

            }
        }
    }

    /**
     * Italic text falls back to the regular path.
     */
    public static void setStylesFont(View view, String regular, String bold) {

        setStylesFont(view, regular, bold, regular);
    }

    /**
     * Recursively replaces each TextView's typeface with the asset matching its current style, so
     * bold and italic from the layout are kept while the family changes.
     */
    public static void setStylesFont(View view, String regular, String bold, String italic) {

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View child = ((ViewGroup) view).getChildAt(i);
                FontsHelper.setStylesFont(child, regular, bold, italic);
            }
        } else if (view instanceof TextView) {

            // Read before setTypeface because this current style selects the new path.
            Typeface oldTypeface = ((TextView) view).getTypeface();

            ((TextView) view).setTypeface(FontsHelper.getStylesTypeface(view.getContext(), oldTypeface, regular, bold, italic));

        }
    }

}
