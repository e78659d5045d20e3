/*
 * Maps each language to the code string that getLanguage returns, and back again through
 * fromString.
 */
package com.pellanex.sdk.req;

/**
 * ClassName:  LanguageType
 * Description: 语言枚举
 */
public enum LanguageType
{
    /**
     * AUTO uses the empty code, so fromString returns it for null or ""; AUTO_ALL uses "auto"
     * instead.
     */
    AUTO(""),
    ZH_CN("zh-CN"),
    CANT("cant"),
    SICHUAN("sc"),
    EN_US("en-US"),
    JA_JP("ja-JP"),
    KO_KR("ko-KR"),
    FR_FR("fr-FR"),
    ES_MX("es-MX"),

    PT_BR("pt-BR"),
    ID_ID("id-ID"),
    MS_MY("ms-MY"),
    DE_DE("de-DE"),
    FIL_PH("fil-PH"),
    TH_TH("th-TH"),
    AR_SA("ar-SA"),
    VI("vi"),
    RU_RU("ru-RU"),
    RU("ru"),
    DA("da"),
    EL("el"),
    FI("fi"),
    HE("he"),
    HI("hi"),
    IT("it"),
    NL("nl"),
    NO("no"),
    PL("pl"),
    SV("sv"),
    SW("sw"),
    TR("tr"),
    AUTO_ALL("auto"),
    ;

    private final String mLanguage;

    LanguageType(final String language)
    {
        mLanguage = language;
    }

    /**
     * Scans the values using case-sensitive equals. Null counts as "" and resolves to AUTO, and an
     * unmatched code such as "EN-US" returns null.
     */
    public static LanguageType fromString(String language)
    {
        if (language == null)
        {
            language = "";
        }
        for (final LanguageType type : LanguageType.values())
        {
            if (type.mLanguage.equals(language))
            {
                return type;
            }
        }
        return null;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

}
