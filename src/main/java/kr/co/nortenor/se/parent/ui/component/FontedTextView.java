/*
 * A text view that drops the extra font padding and sets its typeface from the typefaceId layout
 * attribute. Only an id equal to the font_noto_regular string loads the bundled notokr-regular
 * asset. A missing or different id yields null, which leaves the default typeface.
 */
package kr.co.nortenor.se.parent.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import kr.co.nortenor.se.parent.R;

public class FontedTextView extends AppCompatTextView
{
    public FontedTextView(final Context context)
    {
        super(context);
        init(context, null);
    }

    public FontedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public FontedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The id is compared with the string resource's text and must match it exactly, including
     * case; null returns at once.
     */
    private Typeface loadTypeface(final Context context, final String typefaceId)
    {
        Typeface font = null;

        if(typefaceId == null){
            return font;
        }

        if(typefaceId.contentEquals(context.getString(R.string.font_noto_regular))){
            font = Typeface.createFromAsset(getResources().getAssets(), "fonts/notokr-regular.ttf");
        }

        return font;
    }

    private void applyAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontedTextView);
        Typeface font = loadTypeface(context, a.getString(R.styleable.FontedTextView_typefaceId));
        setTypeface(font);
        // The TypedArray is recycled after its value is read, as the platform requires.
        a.recycle();
    }

    private void init(Context context, AttributeSet attrs)
    {
        // drop the extra font padding above and below the text
        setIncludeFontPadding(false);

        applyAttributes(context, attrs);
    }
}
