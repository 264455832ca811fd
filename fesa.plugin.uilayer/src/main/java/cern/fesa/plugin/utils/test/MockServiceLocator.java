/*
 * Static map of test doubles keyed by the decapitalized simple type name, the key ServiceLocator
 * derives, so a stored bean shadows its Spring counterpart; storing again overwrites.
 */
package cern.fesa.plugin.utils.test;

import java.beans.Introspector;
import java.util.HashMap;
import java.util.Map;

public final class MockServiceLocator {
	private static final Map<String, Object> mockBeans = new HashMap<String, Object>();
	
	public static <T> void setMockBean(Class<T> interfaceType, T bean) {
		String interfaceName = interfaceType.getSimpleName();
		interfaceName = Introspector.decapitalize(interfaceName);
		mockBeans.put(interfaceName, bean);
	}

	public static Object getMockBean(String interfaceName) {
		return mockBeans.get(interfaceName);
	}

}
