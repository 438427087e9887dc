package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.websphere;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <code>AdminServiceBean</code> is a utility class to collect the AdminService
 * bean for WebSphere. It uses reflection to locate it.
 */
public class AdminServiceBean 
{
    /**
     * All we do in this method is locate the necessary items to make the
     * call that collects the admin service.
     * 
     * @return AdminService object from WebSphere
     * @throws Exception might be any number of things including classes
     *                   and/or methods being missing and null pointers.
     */
    public static Object getAdminService() throws Exception
    {
        // Looked up by name so this class loads even without the WebSphere management classes
        // present.
        final String kAdminServiceFactoryClassName = "com.ibm.websphere.management.AdminServiceFactory";
        final String kGetAdminServiceMethodName = "getAdminService";
        
        Class adminServiceFactoryClass = null;
        adminServiceFactoryClass = Class.forName(kAdminServiceFactoryClassName);
        // Class.forName throws instead of returning null, so this check never fires.
        if (adminServiceFactoryClass == null) 
        {
            throw new ClassNotFoundException(kAdminServiceFactoryClassName);
        }
        Method getAdminServiceMethod = null;
        // getMethod only finds public methods, including inherited ones.
        getAdminServiceMethod = adminServiceFactoryClass.getMethod(kGetAdminServiceMethodName);
        // Static is required because the call below passes no target instance.
        if (getAdminServiceMethod == null || !Modifier.isStatic(getAdminServiceMethod.getModifiers())) 
        {
            throw new NoSuchMethodException(kGetAdminServiceMethodName);
        }
        Object result = null;
        result = getAdminServiceMethod.invoke(null);

        return result;
    }
    
    /**
     * Returns the admin service's process name, or null on any failure; errors are printed, not
     * rethrown.
     */
    public static String getAdminServiceProcessName()
    {
        Class[] getProcessNameArgTypes = new Class[] {};
        Object[] getProcessNameArgs = new Object[] {};
        String getProcessNameMethodName = "getProcessName";

        String result = null;
        try
        {
            // get the admin service
            Object adminService = getAdminService();
            
            // get the admin service class
            Class adminServiceClass = adminService.getClass();
            
            // Now get the method and invoke the method to get the process name
            Method getProcessNameMethod = adminServiceClass.getMethod(getProcessNameMethodName, getProcessNameArgTypes);
            
            // A non-String return throws ClassCastException, which the catch absorbs, leaving
            // null.
            result = (String)getProcessNameMethod.invoke(adminService, getProcessNameArgs);

            System.out.println("-----> Success! pname="+result);
        }
        catch (Exception e)
        {
            // Catches Exception only, so errors such as NoClassDefFoundError still propagate to
            // the caller.
            System.out.println("-----> DAMN!");
            e.printStackTrace();
        }
        // if failed 'result' will still be null
        return result;
    }
}
