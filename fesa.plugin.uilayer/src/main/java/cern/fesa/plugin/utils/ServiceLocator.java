/*
 * Looks up a service by a bean id made from the type's simple name with its first letter lowered.
 * A mock registered for that id is returned first; otherwise the bean comes from a single Spring
 * context, built on first use from every applicationContext.xml on the classpath.
 */
package cern.fesa.plugin.utils;

import cern.fesa.plugin.utils.test.MockServiceLocator;

import java.beans.Introspector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceLocator {

	private static ApplicationContext applicationContext = null;
    
    private static final String APPLICATION_CONTEXT="classpath*:applicationContext.xml";
	
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> interfaceClass) {
		return (T) getService(interfaceClass.getName());
	}
	

	public static Object getService(String interfaceName) {
		// For "a.b.FooService" the text after the last dot, "FooService", is kept and then becomes
		// "fooService".
		int lastDotPos = interfaceName.lastIndexOf(".");
		if (lastDotPos != -1) {
			interfaceName = interfaceName.substring(lastDotPos + 1);
		}
		return getServiceFromName(interfaceName);
	}
	

	private static Object getServiceFromName(String interfaceName) {	
		
        // Introspector leaves names that start with two capitals unchanged, so "URLService" stays
        // as is.
        interfaceName = Introspector.decapitalize(interfaceName);
        
		Object mock = MockServiceLocator.getMockBean(interfaceName);
        
		if (mock != null){
			return mock;
        }else{
            return getAppContext().getBean(interfaceName);
        }
	}


	/**
	 * Synchronized so that concurrent first calls create only one context.
	 */
	private static synchronized ApplicationContext getAppContext() {
		if (applicationContext == null){
            applicationContext = new ClassPathXmlApplicationContext(APPLICATION_CONTEXT);
        }
		return applicationContext;
	}
}
