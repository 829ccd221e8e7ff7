/*
 * A Button that remembers the resource id behind its text, its hint or a string-array entry, so
 * reLoadLanguage can redraw them after the locale changes. Ids come either from the raw XML
 * attributes at inflation or from the setText methods, and those methods also decide which source
 * reLoadLanguage uses.
 */
package com.evrevel.languagesetting.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.evrevel.languagesetting.util.StringUtil;

/**
 * 多语言的Button控件，可直接输入数据到android:text中设置文字内容，控件会记录文字内容对应的resID，然后语言切换时重设。
 * @see LanguageChangableView#setTextById(int) 
 * @see LanguageChangableView#setTextWithString(String)
 * @see LanguageChangableView#setTextByArrayAndIndex(int, int)
 * @see LanguageChangableView#reLoadLanguage()
 */
public class AppButton extends Button implements LanguageChangableView {

	private int textId;

	private int hintId;
	
	private int arrResId;

	private int arrResIndex;

	public AppButton(Context context) {
		super(context);
		init(context, null);
	}

	public AppButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AppButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attr) {
		if (attr != null) {
			String value = attr.getAttributeValue(
					ANDROIDXML, "text");
			// A raw resource-reference attribute looks like "@2131230720". Dropping the first
			// character and parsing yields the id, while literal text such as "OK" fails to parse
			// and leaves 0, which reLoadLanguage treats as no id.
			if (value != null && value.length() >= 2) {
				textId = StringUtil
						.string2int(value.substring(1, value.length()));
			}
			value = attr.getAttributeValue(
					ANDROIDXML, "hint");
			if (value != null
					&& value.length() >= 2) {
				hintId = StringUtil
						.string2int(value.substring(1, value.length()));
			}
		}
	}

	@Override
	public void setTextById(int id) {
		this.textId = id;
		this.setText(id);
	}

	@Override
	public void setTextWithString(String str) {
		// Both ids are cleared so that a later reLoadLanguage keeps this literal string instead of
		// overwriting it.
		this.textId = 0;
		this.arrResId = 0;
		this.setText(str);
	}

	@Override
	public void setTextByArrayAndIndex(int arrId, int index) {
		this.textId = 0;
		this.arrResId = arrId;
		this.arrResIndex = index;
		this.setText(getContext().getResources().getStringArray(arrId)[index]);
	}

	@Override
	public void reLoadLanguage() {
		try {
			// textId takes priority over the array entry, so setTextById works without clearing
			// arrResId; a failure such as an index past the end of the array is caught and
			// printed.
			if (textId > 0) {
				this.setText(textId);
			}else if (arrResId > 0){
				this.setText(getContext().getResources().getStringArray(arrResId)[arrResIndex]);
			}
			if (hintId > 0) {
				this.setHint(hintId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
