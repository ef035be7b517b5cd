/*
 * An object passed to MsgHelper.translateObject, naming its source language.
 */
package com.bradera.framework.i18n;

public interface MessagePrototype {
	String getSourceCodeLanguage();
}
