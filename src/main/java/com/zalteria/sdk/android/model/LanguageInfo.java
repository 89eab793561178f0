/*
 * Serializable pair of a language code and its display name, both null until set.
 */
package com.zalteria.sdk.android.model;

import java.io.Serializable;

public class LanguageInfo implements Serializable{

    /**
     * A fixed serial version keeps stored instances readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String languageCode;
    private String languageName;

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }
}
