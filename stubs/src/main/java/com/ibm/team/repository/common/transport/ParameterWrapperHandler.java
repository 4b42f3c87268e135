// Stand-in for the platform: fills a parameter wrapper from a request's parameters.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

public class ParameterWrapperHandler {

	/**
	 * @return a new wrapper whose public fields are set from the request parameters of their names
	 */
	public static Object createParameterWrapperFromRequest(Class wrapperClass, HttpServletRequest request) {
		try {
			Object wrapper = wrapperClass.getDeclaredConstructor().newInstance();
			for (Field field : wrapperClass.getFields()) {
				String[] values = request.getParameterValues(field.getName());
				if (values != null) {
					Class<?> type = field.getType();
					field.set(wrapper, type == String[].class ? values : toValue(values[0], type));
				}
			}
			return wrapper;
		} catch (ReflectiveOperationException e) {
			throw new InternalRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * @return the text as a String, a primitive or its box, a UUID or an enum constant
	 * @throws IllegalArgumentException when the text is not of that type
	 */
	public static Object toValue(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		} else if (type == UUID.class) {
			return UUID.valueOf(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, text);
		}
		try {
			Class<?> box = MethodType.methodType(type).wrap().returnType();
			return box.getMethod("valueOf", String.class).invoke(null, text); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(text + " is no " + type.getName(), e); //$NON-NLS-1$
		}
	}
}
