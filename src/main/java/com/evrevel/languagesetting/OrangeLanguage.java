/*
 * Applies an app-wide locale by rewriting the Resources configuration, and keeps the chosen
 * language code in SharedPreferences. SwitchLanguage applies a code and also stores it.
 * LoadLanguage reads the stored code back, so calling it at start-up restores the last choice.
 * Both map "en" and "ja" to their own locales and every other code to "zh".
 */
package com.evrevel.languagesetting;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 语言相关设置类
 */
public class OrangeLanguage {

    /**
     * Name of the private SharedPreferences file; LoadLanguage and SwitchLanguage must use the
     * same name, or the saved choice is not found.
     */
    public final static String LANGUAGE_SETTING = "Language_Setting";

    public final static String LANGUAGE = "Language";

    /**
     * Replaces the current configuration with a freshly defaulted Configuration, so font scale
     * goes back to 1 along with the other fields that new object carries.
     */
    public static void setFontSizeDefaults(Context context) {
        Resources res = context.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * 读取保存的语言并应用
     */
    public static void LoadLanguage(Context context) {
        // 读取SharedPreferences里的设置，默认用英语
        String language = context.getSharedPreferences(LANGUAGE_SETTING,Context.MODE_PRIVATE).getString(LANGUAGE, "en");
        // Fallback for a code that matches no case. The preference itself defaults to "en", so
        // "zh" is only reached through a stored "zh_tw" or an unrecognised code.
        Locale locale = new Locale("zh");

        switch (language) {
            case "en":
                locale = new Locale("en");
                break;
            case "ja":
                locale = new Locale("ja");
                break;
            case "zh_tw":
                locale = new Locale("zh");
                break;
            default:
                break;
        }

        // 获取资源
        Resources res = context.getResources();
        // 获取配置
        Configuration conf = res.getConfiguration();
        // 获取屏幕显示
        DisplayMetrics dm = res.getDisplayMetrics();
        // 设置配置语言
        conf.setLocale(locale);
        // 更新设置内容
        res.updateConfiguration(conf, dm);
    }

    /**
     * 切换语言并保存
     * @param context 上下文
     * @param languageFlag 语言标识
     */
    public static void SwitchLanguage(Context context, String languageFlag) {
        Locale locale = new Locale("zh");
        switch (languageFlag) {
            case "en":
                locale = new Locale("en");
                break;
            case "ja":
                locale = new Locale("ja");
                break;
            case "zh_tw":
                locale = new Locale("zh");
                break;
            default:
                break;
        }
        // 获取资源
        Resources res = context.getResources();
        // 获取配置
        Configuration conf = res.getConfiguration();
        // 获取屏幕显示
        DisplayMetrics dm = res.getDisplayMetrics();
        // 设置配置语言
        conf.setLocale(locale);
        // 更新设置内容
        res.updateConfiguration(conf, dm);
        // 保存设置里的语言
        context.getSharedPreferences(LANGUAGE_SETTING, Context.MODE_PRIVATE).edit().putString(LANGUAGE, languageFlag).commit();
    }
}
