// Stand-in for the RCP toolbox's field validator interface (the library is in no registry): the members the desktop client's validators implement.
package com.richclientgui.toolbox.validation.validator;

public interface IFieldValidator<T> {

	String getErrorMessage();

	String getWarningMessage();

	boolean isValid(T contents);

	boolean warningExist(T contents);
}
