package com.bradera.framework.util;

import java.io.IOException;
import java.util.List;

public interface ClsHelper {
	List<Class<?>> getClassesWithInterface(List<String> namespacePatternList, Class<?> cls, ClassLoader cl) throws IOException, ClassNotFoundException;

	List<Class<?>> getClasses(List<String> namespacePatternList, ClassLoader cl) throws IOException, ClassNotFoundException;

	List<Class<?>> getClassesWithInterface(Class<?> cls) throws IOException, ClassNotFoundException;

	/** class, method, file and line of the caller, read from stack frame 4. */
	String getLastCallingClassMethodName();
}
