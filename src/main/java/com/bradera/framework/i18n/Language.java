package com.bradera.framework.i18n;

/** the languages messages are stored under, each with the languages tried in its place. */
public enum Language {
	en("zh_TW,zh_CN"), zh_TW("zh_CN,en"), zh_CN("zh_TW,en");

	private String alternative;

	private Language(String alternative) {
		this.alternative = alternative;
	}

	/** the language of that code, null for an unknown one. */
	public static Language getElement(String code) {
		for (Language language : values()) {
			if (language.name().equals(code)) {
				return language;
			}
		}
		return null;
	}

	/** comma-separated codes tried in turn. */
	public String getAlternative() {
		return alternative;
	}
}
