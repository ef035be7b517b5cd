/*
 * Finds classes on a class loader's class path by name pattern and narrows them to concrete
 * implementations of a given type. getClasses scans top-level classes with Guava's ClassPath and
 * loads the matches, and getClassesWithInterface filters that list. The one-argument form of
 * getClassesWithInterface searches the given type's own package. A separate method reports a
 * caller further up the stack as text.
 */
package com.bradera.util;

import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;
import com.bradera.framework.util.ClsHelper;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DefaultClsHelper implements ClsHelper {

	public DefaultClsHelper() {
	}

	@Override
	public List<Class<?>> getClassesWithInterface(List<String> namespacePatternList, Class<?> cls, ClassLoader cl)
			throws IOException, ClassNotFoundException {
		List<Class<?>> clsList = new ArrayList<Class<?>>();
		if (cls == null) {
			return clsList;
		}
		clsList = getClasses(namespacePatternList, cl);
		Class<?> tmpCls = null;

		// Walks backward so that removing an element does not shift the ones still to visit.
		for (int idx = clsList.size() - 1; idx >= 0; idx--) {
			tmpCls = clsList.get(idx);
			// Interfaces and abstract classes are dropped, leaving only instantiable types.
			if (Modifier.isInterface(tmpCls.getModifiers()) || Modifier.isAbstract(tmpCls.getModifiers())) {
				clsList.remove(tmpCls);
				continue;
			}

			if (!cls.isAssignableFrom(tmpCls) || tmpCls.equals(cls)) {
				// not a subtype of cls, or cls itself
				clsList.remove(tmpCls);
				continue;
			}
		}

		return clsList;
	}

	@Override
	public List<Class<?>> getClasses(List<String> namespacePatternList, ClassLoader cl) throws IOException, ClassNotFoundException {
		List<Class<?>> clsList = new ArrayList<Class<?>>();
		if (cl == null) {
			return clsList;
		}

		ClassPath classPath = ClassPath.from(cl);

		// Every class is tested against every pattern, so a class matching two patterns is added
		// twice.
		for (ClassInfo classInfo : classPath.getTopLevelClasses()) {
			for (String pattern : namespacePatternList) {
				if (pattern == null || pattern.isEmpty()) {
					continue;
				}
				pattern = pattern.trim();

				// A trailing * matches only classes directly in that package: com.a.* matches
				// com.a.B but not com.a.b.C, because no further dot may follow the prefix. A
				// pattern with * anywhere else matches nothing.
				if (pattern.indexOf("*") == (pattern.length() - 1)) {
					pattern = pattern.substring(0, pattern.length() - 1);
					if (classInfo.getName().indexOf(pattern) == 0) {
						if (classInfo.getName().substring(pattern.length()).indexOf(".") < 0) {
							// Loading with initialize set to true runs each matched class's static
							// initializers.
							clsList.add(Class.forName(classInfo.getName(), true, cl));
						}
					}
				} else if (pattern.indexOf("*") < 0) {
					if (classInfo.getName().equals(pattern)) {
						clsList.add(Class.forName(classInfo.getName(), true, cl));
					}
				}
			}
		}
		return clsList;
	}

	@Override
	public List<Class<?>> getClassesWithInterface(Class<?> cls) throws IOException, ClassNotFoundException {
		// For com.x.Foo the pattern becomes com.x.*; the current thread's context class loader
		// does the scanning.
		String clsName = cls.getName();
		String nsPattern = clsName;
		int idx = clsName.lastIndexOf(".");
		if (idx > 0) {
			nsPattern = clsName.substring(0, idx) + ".*";
		}
		List<String> nsList = new ArrayList<String>();
		nsList.add(nsPattern);
		return getClassesWithInterface(nsList, cls, Thread.currentThread().getContextClassLoader());
	}

	@Override
	public String getLastCallingClassMethodName() {
		String curClassName = "";
		String curMethodName = "";
		String curLineNumber = "";
		String curFilename = "";
		String linkClassMethodName = "";

		StackTraceElement[] elementArray;
		if ((elementArray = Thread.currentThread().getStackTrace()) != null && elementArray.length >= 5) {
			curClassName = elementArray[4].getClassName();
			curMethodName = elementArray[4].getMethodName();
			curLineNumber = "Line " + elementArray[4].getLineNumber();
			curFilename = elementArray[4].getFileName() + "";
		}

		if (curClassName != null && !curClassName.isEmpty()) {
			linkClassMethodName += curClassName;
		}
		if (curMethodName != null && !curMethodName.isEmpty()) {
			linkClassMethodName += "." + curMethodName;
		}

		linkClassMethodName += "(" + curFilename + " - " + curLineNumber + ")";

		return linkClassMethodName;
	}
}
