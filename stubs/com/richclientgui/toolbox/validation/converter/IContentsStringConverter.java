// Stand-in for the RCP toolbox's contents converter: turns a field's text into its value and back.
package com.richclientgui.toolbox.validation.converter;

public interface IContentsStringConverter<T> {

	T convertFromString(String text);

	String convertToString(T contents);
}
