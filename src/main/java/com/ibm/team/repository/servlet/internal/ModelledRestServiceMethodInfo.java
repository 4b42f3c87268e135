/*
 * Finds, by reflection, the public method of a class that handles a given HTTP method and URI, and
 * caches the result in a static map shared by all threads. The get method builds a key, returns a
 * cached entry if there is one, and otherwise constructs an entry, whose constructor runs analyze
 * to choose the method. An accepted method takes no parameter or one parameter that is an
 * IParameterWrapper. Entries that fail this are returned as null and not cached, so a later call
 * for the same key analyzes again.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelledRestServiceMethodInfo {
    private static final Log logger = LogFactory.getLog(ModelledRestServiceMethodInfo.class);
    
    private static Map<String, ModelledRestServiceMethodInfo> infoMap = new HashMap<String, ModelledRestServiceMethodInfo>();

    private Class clazz;
    private String httpMethod;
    private String uri;
    private Class parameterClass;
    private Method method;
    
    public static ModelledRestServiceMethodInfo get(Class clazz, String httpMethod, String uri) {
        // clazz must not be null because its name starts the key. The parts are joined with " - ",
        // so GET on "items" of class C gives "C - GET - items".
        String key = clazz.getName() + " - " + httpMethod + " - " + uri;
        
        // The lookup, the analysis and the insert all run under the map's lock, so two threads
        // cannot both store an entry for the same key.
        synchronized (infoMap) {
            ModelledRestServiceMethodInfo result = infoMap.get(key);
            if (result != null) {
                return result;
            }
            result = new ModelledRestServiceMethodInfo(clazz, httpMethod, uri);
            if (!result.isValid()) {
                return null;
            }
            infoMap.put(key, result);
            return result;
        }        
    }
    
    private ModelledRestServiceMethodInfo(Class clazz, String httpMethod, String uri) {
        this.clazz = clazz;
        this.httpMethod = httpMethod;
        this.uri = uri;
        analyze();
    }
    
    public boolean isValid() {
        if (method != null) {
            return true;
        }
        return false;
    }
    
    public Class getParameterClass() {
        return parameterClass;
    }
    
    public Method getMethod() {
        return method;
    }
    
    private void analyze() {
        if (httpMethod == null || httpMethod.length() == 0) {
            return;
        }
        if (uri == null || uri.length() == 0) {
            return;
        }
        
        // The name is the lower-cased HTTP method followed by the URI with its first character
        // upper-cased, so "GET" and "items" give "getItems". Locale.ENGLISH keeps the case mapping
        // independent of the default locale. substring(0,1) is safe because the URI was checked to
        // be non-empty.
        String methodName = httpMethod.toLowerCase(Locale.ENGLISH) + uri.substring(0,1).toUpperCase(Locale.ENGLISH) + uri.substring(1);
        Method targetMethod = null;
        
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i]; 
            // Methods with more than one parameter are never candidates, even if their name
            // matches.
            if (method.getParameterTypes().length > 1) {
                continue;
            }
            if (method.getName().equals(methodName)) {
                targetMethod = method;
                break;
            }
        }
        
        if (targetMethod == null) {
            logger.warn(Messages.getServerString("ModelledRestServiceMethodInfo.UnableToFindMatchingMethod") + clazz.getName() + ", " + httpMethod + ", " + uri);
            return;
        }
        
        if (targetMethod.getParameterTypes().length > 1) {
            return;
        }
        
        this.method = targetMethod;
        if (targetMethod.getParameterTypes().length == 1) {
            parameterClass = targetMethod.getParameterTypes()[0];
            // A single parameter that is not an IParameterWrapper clears both fields, so isValid
            // returns false.
            if (!IParameterWrapper.class.isAssignableFrom(parameterClass)) {
                this.method = null;
                this.parameterClass = null; 
            }
        }
    }
}
