package com.evrevel.languagesetting.widget;

/**
 * 多语言控件接口，实现此接口的控件均支持多语言，有三种设置文字的方式。
 */
public interface LanguageChangableView {

	/** android的命名空间 */
	public final String ANDROIDXML = "http://schemas.android.com/apk/res/android";

	/**
	 * 使用ResID标记当前要显示的文字，可为TextView，Button，EditText等等支持设置文字的控件提供支持
	 * 
	 * @param id
	 *            要显示的文本对应的ID
	 */
	public void setTextById(int id);

	/**
	 * 直接显示指定的文本，请尽量不使用此方法，请使用{@link #setTextById(int)}
	 * 
	 * @param str
	 *            直接要显示的文本
	 */
	public void setTextWithString(String str);

	/**
	 * 使用数组存储的文本，按数组ID和index读取要显示的文字
	 * 
	 * @param arrId
	 *            存储文本的数组的ID
	 * @param index
	 *            数组中对应的index数值
	 */
	public void setTextByArrayAndIndex(int arrId, int index);

	/** 用于语言切换后重新加载文字 */
	public void reLoadLanguage();

}
